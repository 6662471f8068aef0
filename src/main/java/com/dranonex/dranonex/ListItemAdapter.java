package com.dranonex.dranonex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a choice list (e.g. camera or photo library): icon and title. The index of a row is
 * its index in the array.
 */
public class ListItemAdapter extends ArrayAdapter<ObjectListItem> {

    private int layoutResourceId;

    public ListItemAdapter(Context context, int layoutResourceId, ObjectListItem[] data) {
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
