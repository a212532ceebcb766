/*
 * Shows each PhoneNumber as a checkbox row and keeps each number's selected flag in step with its
 * box, while a confirm button is enabled only while at least one number is selected. The caller
 * supplies the list and the button; getCount, getItem and getNumber all read the numbers field,
 * which setNumbers replaces.
 */
package com.belrora.leonardocezary.smsimporter.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.pro.R;

import java.util.List;

public class ImportListAdapter extends ArrayAdapter
{
    private final Activity activity;
    private Button confirmButton;

    private List<PhoneNumber> numbers;

    public ImportListAdapter(Activity context, List<PhoneNumber> numbers, Button confirmButton)
    {
        super(context, R.layout.content_import_list, numbers);
        this.activity = context;
        this.numbers = numbers;
        this.confirmButton = confirmButton;
    }

    public PhoneNumber getNumber(int index)
    {
        return numbers.get(index);
    }

    public List<PhoneNumber> getNumbers()
    {
        return numbers;
    }

    public void setNumbers(List<PhoneNumber> numbers)
    {
        this.numbers = numbers;
    }

    @Override
    public int getCount()
    {
        return numbers.size();
    }

    @Override
    public Object getItem(int i)
    {
        return getNumber(i);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent)
    {
        View rowView = view;

        ViewHolder viewHolder;

        // Rows are reused: a new one is inflated and its checkbox cached in a ViewHolder tag only
        // when no recycled view is passed in.
        if (rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            rowView = inflater.inflate(R.layout.content_import_list, null, true);

            viewHolder = new ViewHolder();

            viewHolder.checkBox = rowView.findViewById(R.id.checkBox);

            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        if (!numbers.isEmpty())
        {
            PhoneNumber phoneNumber = numbers.get(position);

            viewHolder.checkBox.setText(phoneNumber.getNumber());
            viewHolder.checkBox.setTag(phoneNumber);
            // The listener is replaced before setChecked below, so if restoring a recycled box's
            // state changes it, the call reaches this row's listener rather than the one for the
            // position the box last showed, and it merely writes the number's own value back.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    numbers.get(position).setSelected(isChecked);

                    boolean isAtLeastOneSelected = false;
                    // Looks for any selected number: the first hit enables the button at full
                    // opacity; if none is found the button is disabled and dimmed to 0.7 alpha.
                    for(int i = 0; i < numbers.size(); i++) {
                        if(numbers.get(i).isSelected()) {
                            confirmButton.setEnabled(true);
                            confirmButton.setAlpha(1);
                            isAtLeastOneSelected = true;
                            break;
                        }
                    }

                    if(!isAtLeastOneSelected) {
                        confirmButton.setEnabled(false);
                        confirmButton.setAlpha(0.7f);
                    }

                }
            });
            viewHolder.checkBox.setChecked(phoneNumber.isSelected());
        }

        return rowView;
    }

    protected class ViewHolder
    {
        protected CheckBox checkBox;
    }
}
