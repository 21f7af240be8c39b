package de.garbenor.farmpilot.fieldmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates a layout, wraps it in a bubble background and draws it into a bitmap for map markers.
 */
public class MapIconGenerator {

    protected ViewGroup container;
    /**
     * Anchor (0.5, 1) is the bottom centre of the bitmap.
     */
    protected float anchorU = 0.5f;
    protected float anchorV = 1;
    protected BubbleDrawable background;
    protected final Context context;

    public MapIconGenerator(Context context) {
        this.context = context;
    }

    /**
     * Replaces both the background and the container, so subclasses must look up child views after
     * calling this.
     */
    public void setLayout(int layoutResId) {
        background = new BubbleDrawable(context.getResources());

        LayoutInflater inflater = LayoutInflater.from(context);
        container = (ViewGroup) inflater.inflate(layoutResId, null);
    }

    /**
     * Makes the icon.
     * <p/>
     * The image is sized according to the view's intrinsic size.
     */
    protected Bitmap makeIcon() {
        // Use 0,0 for unspecified measure spec. This Android API will then treat this as a request for wrap-content, and supply the
        // least size needed to fit the view's contents (and the view's content, in our case, will be sized according to our bubble style).
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredWidth = container.getMeasuredWidth();
        int measuredHeight = container.getMeasuredHeight();
        container.layout(0, 0, measuredWidth, measuredHeight);
        // createBitmap throws for a zero width or height, so the layout must measure at least one
        // pixel in each direction.
        Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        r.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(r);
        container.draw(canvas);
        return r;
    }

    public float getAnchorU() {
        return this.anchorU;
    }

    public float getAnchorV() {
        return this.anchorV;
    }

    /**
     * Needs setLayout to have run, because the background and container are created there.
     */
    public void setBackgroundColor(int bgColor) {
        background.setColor(bgColor);
        setBackground(background);
    }

    public void setBackground(Drawable d) {
        // Copies the drawable's padding onto the container so the content sits inside the bubble's
        // border. Null resets the padding to zero.
        container.setBackgroundDrawable(d);
        Rect rect = null;
        if (d != null) {
            rect = new Rect();
            d.getPadding(rect);
            container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }
}
