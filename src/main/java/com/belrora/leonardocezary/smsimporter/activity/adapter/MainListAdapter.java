/*
 * Feeds a list view with main menu rows laid out by content_main_list, taking the title from items
 * and the drawable id from icons at the same position. Both arrays are indexed alike, so icons
 * needs at least as many entries as items.
 */
package com.belrora.leonardocezary.smsimporter.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.pro.R;

public class MainListAdapter extends ArrayAdapter<String>
{
    private final Activity activity;
    private final String[] items;
    private final Integer[] icons;

    public MainListAdapter(Activity context, String[] items, Integer[] icons)
    {
        super(context, R.layout.content_main_list, items);
        this.activity = context;
        this.items = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on each call rather than reusing the view passed in.
        View rowView = inflater.inflate(R.layout.content_main_list, null, true);

        TextView txtTitle = rowView.findViewById(R.id.item);
        ImageView icon = rowView.findViewById(R.id.icon);

        txtTitle.setText(items[position]);
        icon.setImageResource(icons[position]);

        return rowView;
    }
}
