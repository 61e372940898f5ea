/*
 * Fills a list with MenuModel rows, each an icon and a title. getView inflates a row only when no
 * recycled view is given and keeps its two child views in a MenuViewHolder stored in the view tag.
 * It then sets both views from the model at that position on every call.
 */
package com.megvii.cubelive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.model.MenuModel;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<MenuModel> menus;

    public MenuAdapter(Context context, List<MenuModel> menus) {
        super();
        this.context = context;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        // A null menu list gives an empty list instead of an exception.
        return menus == null ? 0 : menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder = null;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_listview_menu, null);
            holder = new MenuViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_item_title);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        MenuModel menu = menus.get(position);
        // getIcon supplies a drawable resource id; both views are set on every bind, so a recycled
        // row never keeps the previous item's icon or title.
        holder.icon.setImageResource(menu.getIcon());
        holder.title .setText(menu.getTitle());

        return convertView;
    }

    private class MenuViewHolder {
        ImageView icon;
        TextView title;
    }
}
