/*
 * Feeds a list view with help rows laid out by content_help_list, each pairing a title from items
 * with a drawable id from icons at the same position. Both arrays are read by the same index, so
 * icons must have at least as many entries as items or getView throws.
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

public class HelpAdapter extends ArrayAdapter<String>
{
    private final Activity activity;
    private final String[] items;
    private final Integer[] icons;


    public HelpAdapter(Activity context, String[] items, Integer[] icons)
    {
        super(context, R.layout.content_help_list, items);
        this.activity = context;
        this.items = items;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.content_help_list, null, true);

        TextView txtTitle = rowView.findViewById(R.id.item);
        ImageView icon = rowView.findViewById(R.id.icon);

        // Four leading tab characters indent the title within the row.
        txtTitle.setText("\t\t\t\t" + items[position]);
        icon.setImageResource(icons[position]);

        return rowView;
    }
}
