/*
 * Spinner adapter over a list of LoginEntry users plus one trailing "new user" row, so getCount
 * always reports one more than the list size, or 1 when the list is null or empty. Both the closed
 * view and the dropdown show the new-user text at the last position and a user name elsewhere. In
 * the dropdown each user row has a delete icon that opens a yes/no dialog through
 * MainActivity.getInstance(). On yes, the entry is deleted from the device-memory DAO, removed
 * from the list and the spinner is refreshed.
 */
package de.garbenor.farmpilot.app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntry;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;

import java.util.List;

/**
 * Dropdown Adapter with deletebutton
 */
public class UserSpinnerAdapter extends ArrayAdapter<LoginEntry> {

    /**
     * Held directly; deletions are applied to this list and the adapter is then told to refresh.
     */
    List<LoginEntry> users;

    public UserSpinnerAdapter(Context context,
                              int resource, List<LoginEntry> users) {
        super(context, resource, users);
        this.users = users;
    }

    @Override
    public LoginEntry getItem(int position) {
        // Position equal to the list size, which is the new-user row, yields null, as does a null
        // or empty list.
        if (users != null && users.size() > 0 && position < users.size())
            return users.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for the new-user row and for an empty list, otherwise the entry's stored id.
        if (users != null && users.size() > 0 && position < users.size())
            return getItem(position).get_id();
        return -1;
    }

    @Override
    public int getCount() {
        // Example: 3 users give 4 rows, with positions 0 to 2 for users and 3 for the new-user
        // row; a null or empty list gives only the new-user row.
        if (users != null && users.size() > 0)
        return users.size() + 1;
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the spinner adds the returned view itself.
            convertView = inflater.inflate(R.layout.farmpilot_spinner_item, parent, false);
        }

        TextView user = (TextView) convertView.findViewById(android.R.id.text1);
        // The last position is the new-user row; every other position indexes users directly.
        if (position == getCount() - 1) {
            user.setText(R.string.new_user);
        } else {
            user.setText(users.get(position).getUser());
        }
        return convertView;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_spinner_dropdown_item, parent, false);
        }

        TextView userName = (TextView) convertView.findViewById(R.id.userName);
        final ImageView userDel = (ImageView) convertView.findViewById(R.id.userDelete);

        if (position == getCount() - 1) {
            userName.setText(R.string.new_user);
            // A recycled view may come from a user row, so the delete icon is hidden explicitly
            // here.
            userDel.setVisibility(View.GONE);

        } else {
            final LoginEntry user = users.get(position);
            userName.setText(user.getUser());
            // Made visible again because a recycled view may have been the new-user row; the
            // listener is replaced on each bind so it captures this row's user.
            userDel.setVisibility(View.VISIBLE);
            userDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    YesNoDialogClickListener listener = new YesNoDialogClickListener() {
                        @Override
                        public void onYesPressed(DialogInterface dialog) {
                            // Deletes from storage first, then from the list; notifyDataSetChanged
                            // makes the spinner re-read getCount and its rows.
                            DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedLoginEntryDao().deleteUser(user);
                            users.remove(user);
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }

                        @Override
                        public void onNoPressed(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    };

                    // Texts and dialog come from the MainActivity singleton rather than the
                    // adapter's context, so that activity must exist when the icon is tapped.
                    String title = MainActivity.getInstance().getResources().getString(R.string.config_delete_user_dialog_title);
                    String message = MainActivity.getInstance().getResources().getString(R.string.config_delete_user_dialog_message) + "\n" + user.getUser();
                    String yesButton = MainActivity.getInstance().getResources().getString(R.string.alertYes);
                    String noButton = MainActivity.getInstance().getResources().getString(R.string.alertNo);

                    DialogUtil.showYesNoDialog(MainActivity.getInstance(), title, message, yesButton, noButton,
                            listener);
                }
            });
        }

        return convertView;
    }

}
