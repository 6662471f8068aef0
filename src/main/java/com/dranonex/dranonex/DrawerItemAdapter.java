package com.dranonex.dranonex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the navigation drawer: icon and title. The checked row is shown by the list itself,
 * which marks it activated in single-choice mode.
 */
public class DrawerItemAdapter extends ArrayAdapter<ObjectDrawerItem> {

    private int layoutResourceId;

    public DrawerItemAdapter(Context context, int layoutResourceId, ObjectDrawerItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView title = (TextView) row.findViewById(R.id.title);

        icon.setImageResource(getItem(position).icon);
        title.setText(getItem(position).title);

        return row;
    }
}
