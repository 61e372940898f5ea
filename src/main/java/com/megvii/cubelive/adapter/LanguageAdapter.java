/*
 * Shows each LanguageModel as a row with its language text, and marks a checked entry with a
 * highlight text color and a visible check icon. Every getView inflates a new row instead of
 * reusing convertView, so no state carries over from another position.
 */
package com.megvii.cubelive.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.model.LanguageModel;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private Context context;
    private List<LanguageModel> languages;
    public LanguageAdapter(Context context, List<LanguageModel> languages) {
        super();
        this.context = context;
        this.languages = languages;
    }

    @Override
    public int getCount() {
        // A null list yields no rows.
        return languages == null ? 0 : languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = View.inflate(context, R.layout.item_listview_language, null);
        TextView content = (TextView) convertView.findViewById(R.id.tv_language_content);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_language_check);
        LanguageModel info = languages.get(position);
        content.setText(info.getLanguageStr());
        content.setTextColor(Color.parseColor("#555555"));
        check.setVisibility(View.INVISIBLE);
        // The check icon is hidden with INVISIBLE rather than GONE, so it keeps its space and
        // unchecked rows stay aligned with the checked one.
        if (info.isCheck()) {
            content.setTextColor(Color.parseColor("#44A9FF"));
            check.setVisibility(View.VISIBLE);
        }else {
            content.setTextColor(Color.parseColor("#555555"));
            check.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
