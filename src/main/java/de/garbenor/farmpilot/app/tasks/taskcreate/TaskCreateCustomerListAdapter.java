/*
 * Feeds customer rows to a list widget; here that is the customer spinner in the task-creation
 * dialog. Each row shows the name, the street, and a postal code plus city line. Any line that is
 * empty after trimming is hidden, so the row shrinks to the lines that have content.
 */
package de.garbenor.farmpilot.app.tasks.taskcreate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;

import java.util.List;

public class TaskCreateCustomerListAdapter extends BaseAdapter {
    Context context;
    private List<Customer> customerList;

    public TaskCreateCustomerListAdapter(Context context, List<Customer> customerList) {
        this.context = context;
        this.customerList = customerList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows instead of failing.
        if (customerList != null){
            return customerList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (customerList != null){
            return customerList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so the id has no link to the stored customer.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled. A view that is passed in is reused, and the layout is inflated only
        // when none is given. For that reason every text and visibility below is set again on each
        // call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_view_item_create_task_customer, parent,false);
        }

        TextView customerName = (TextView) view.findViewById(R.id.customer_name);
        TextView customerStreet = (TextView) view.findViewById(R.id.customer_street);
        TextView customerCity = (TextView) view.findViewById(R.id.customer_city);

        Customer customer = (Customer) getItem(position);

        String nameItem = customer.getFullName() == null ? "" : customer.getFullName().trim();
        String streetItem = customer.getStreet() == null ? "" : customer.getStreet().trim();
        // Joining the parts before trimming handles partial data. Postal code 12345 with a null
        // city gives "12345 ", which trims to "12345". With both null the result is a single
        // space, which trims to empty and hides the line.
        String cityItem = ((customer.getPostalcode() == null ? "" : customer.getPostalcode()) + " "
                + (customer.getCity() == null ? "" : customer.getCity())).trim();
        customerName.setText(nameItem);
        customerStreet.setText(streetItem);
        customerCity.setText(cityItem);

        if (nameItem == null || nameItem.equals("") ) {
            customerName.setVisibility(View.GONE);
        } else {
            customerName.setVisibility(View.VISIBLE);
        }


        if (streetItem == null || streetItem.equals("")) {
            customerStreet.setVisibility(View.GONE);
        } else {
            customerStreet.setVisibility(View.VISIBLE);
        }

        if (cityItem == null || cityItem.equals("")){
            customerCity.setVisibility(View.GONE);
        } else {
            customerCity.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
