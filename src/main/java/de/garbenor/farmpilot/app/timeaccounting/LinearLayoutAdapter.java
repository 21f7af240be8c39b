/*
 * Fills a LinearLayout with one inflated row per item and a separator between neighboring rows,
 * without view recycling. setData stores the list and rebuilds, and update removes and re-inflates
 * every row. Subclasses override getView to fill a row after the base inflation.
 */
package de.garbenor.farmpilot.app.timeaccounting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.List;

public class LinearLayoutAdapter<T> {

    protected Context context;

    private LinearLayout layout;

    protected List<T> data;

    protected int listItemRessourceId = 0;
    protected int separatorRessourceId = 0;
    /**
     * The listener is attached only when a row is inflated, so it must be set before setData or
     * update to reach existing rows.
     */
    private AdapterView.OnItemClickListener onItemClickListener = null;

    public LinearLayoutAdapter(Context context, LinearLayout layout, int listItemRessourceId, int separatorRessourceId) {
        this.context = context;
        this.layout = layout;

        this.listItemRessourceId = listItemRessourceId;
        this.separatorRessourceId = separatorRessourceId;
    }

    public void setOnItemClickedListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<T> data)
    {
        // The list is kept by reference, so clear() below empties the caller's own list.
        this.data = data;

        update();
    }

    public void clear() {
        layout.removeAllViews();

        data.clear();
    }

    public void update()
    {
        layout.removeAllViews();
        // For 3 items the children are item, separator, item, separator, item, five views in all;
        // an empty list leaves the layout empty.
        for (int i = 0; i < data.size(); i++) {
            layout.addView(getView(i));

            if (i < data.size() - 1) {
                layout.addView(getSeparatorView());
            }
        }
    }

    protected View getView(final int position)
    {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // The layout is passed so the row gets its layout params, but it is not attached; update
        // adds it.
        final View view = inflater.inflate(this.listItemRessourceId, this.layout, false);

        if (onItemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback gets a null parent, and the position is used as both position
                    // and id.
                    onItemClickListener.onItemClick(null, view, position, position);
                }
            });
        }

        return view;
    }

    public T getItemAtPosition(int position)
    {
        if (data != null && position < data.size())
        {
            return data.get(position);
        }
        else
        {
            return null;
        }
    }

    protected View getSeparatorView()
    {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(this.separatorRessourceId, this.layout, false);

        return view;
    }
}
