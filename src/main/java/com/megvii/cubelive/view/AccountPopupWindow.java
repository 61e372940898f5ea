/*
 * Shows saved account names in a slightly translucent popup, passes row clicks to the caller's
 * listener, and lets each row be deleted after a confirmation dialog. The list passed in is kept
 * as the same object, so a deletion changes it for the caller too. After the entry is removed, the
 * adapter is refreshed and the remaining names are written back through
 * PreferenceListStore.clearLoginList.
 */
package com.megvii.cubelive.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.util.PreferenceListStore;

import java.util.List;

public class AccountPopupWindow extends PopupWindow {
    private LayoutInflater inflater;
    private ListView listView;
    private List<String> items;
    private AccountAdapter adapter;
    private Context context;

    /**
     * init runs before context is assigned. This works because context is read only inside click
     * handlers, which run after construction.
     */
    public AccountPopupWindow(Context context, List<String> items, AdapterView.OnItemClickListener listener) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.items = items;
        init(listener);
        this.context = context;
    }

    private void init(AdapterView.OnItemClickListener listener) {
        // Inflated with no parent, so layout parameters on the layout's root are not applied;
        // width and height are set to wrap the content instead.
        View view = inflater.inflate(R.layout.login_window_layout, null);
        setContentView(view);
        view.setAlpha(0.9f);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        listView = (ListView) view.findViewById(R.id.listview);
        // Item clicks go straight to the caller's listener; the adapter only renders rows and
        // handles deletion.
        listView.setAdapter((adapter = new AccountAdapter()));
        listView.setOnItemClickListener(listener);
    }

    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier item is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are reused: a view is inflated only when none is offered, and its holder is
            // kept in the tag so later binds skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.login_list_item, null);
                holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.delete);
                holder.title = (TextView) convertView.findViewById(R.id.tv_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(getItem(position).toString());
            // A new listener is set on every bind so the captured position matches the row's
            // current data; after a delete, notifyDataSetChanged rebinds rows with their updated
            // positions.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setMessage(context.getText(R.string.tips_remove_account_confirm)).setTitle(context.getText(R.string.tips_warning))
                            .setPositiveButton(context.getText(R.string.common_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Removes the entry from the shared list, redraws the rows,
                                    // then saves the shortened list using the application context.
                                    items.remove(position);
                                    adapter.notifyDataSetChanged();
                                    PreferenceListStore.clearLoginList(context.getApplicationContext(), items);
                                }
                            }).setNegativeButton(context.getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
            return convertView;
        }

    }

    private class ViewHolder {
        TextView title;
        LinearLayout deleteButton;
    }

}
