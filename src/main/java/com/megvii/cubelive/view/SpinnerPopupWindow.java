/*
 * Shows any list of values in a popup, labels each row with the item's toString, and passes row
 * clicks to the caller's listener, which receives the clicked position. The adapter reads the list
 * directly, without a copy of its own.
 */
package com.megvii.cubelive.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.megvii.cubelive.R;

import java.util.List;

public class SpinnerPopupWindow<T> extends PopupWindow {
    private LayoutInflater inflater;
    private ListView listView;
    private List<T> items;
    private SpinnerAdapter adapter;

    /**
     * The list is stored as passed, not copied.
     */
    public SpinnerPopupWindow(Context context, List<T> items, AdapterView.OnItemClickListener listener) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.items = items;
        init(listener);
    }

    private void init(AdapterView.OnItemClickListener listener) {
        View view = inflater.inflate(R.layout.spiner_window_layout, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter((adapter = new SpinnerAdapter()));
        listView.setOnItemClickListener(listener);
    }

    private class SpinnerAdapter extends BaseAdapter {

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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A view is inflated only when the list offers none to reuse; the holder stored in its
            // tag saves repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spiner_item_layout, null);
                holder.label = (TextView)convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // toString is called on the item directly, so a null entry throws NullPointerException
            // here.
            holder.label.setText(getItem(position).toString());
            return convertView;
        }

    }

    private class ViewHolder {
        private TextView label;
    }

}
