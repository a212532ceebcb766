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

/**
 * Lists phone numbers with a checkbox each, and keeps the confirm button enabled only while at
 * least one number is selected.
 */
public class ImportListAdapter extends ArrayAdapter
{
    private final Activity activity;
    private Button confirmButton;

    private List<PhoneNumber> messages;

    public ImportListAdapter(Activity context, List<PhoneNumber> messages, Button confirmButton)
    {
        super(context, R.layout.content_import_list, messages);
        this.activity = context;
        this.messages = messages;
        this.confirmButton = confirmButton;
    }

    public PhoneNumber getMessage(int index)
    {
        return messages.get(index);
    }

    public List<PhoneNumber> getMessages()
    {
        return messages;
    }

    /**
     * getCount and getView read this list, not the one given to the superclass; call
     * notifyDataSetChanged afterwards so the rows refresh.
     */
    public void setMessages(List<PhoneNumber> messages)
    {
        this.messages = messages;
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int i)
    {
        return getMessage(i);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent)
    {
        View rowView = view;

        ViewHolder viewHolder;

        // Rows are recycled: a row is inflated only when none is passed in, and its holder is kept
        // in the tag so later passes skip findViewById.
        if (rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            rowView = inflater.inflate(R.layout.content_import_list, null, true);

            viewHolder = new ViewHolder();

            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);

            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        if (!messages.isEmpty())
        {
            PhoneNumber providerPhoneNumber = messages.get(position);

            viewHolder.checkBox.setText(providerPhoneNumber.getNumber());
            viewHolder.checkBox.setTag(providerPhoneNumber);
            // The listener is replaced before setChecked, so restoring a recycled row's state
            // writes to this position and not to the number the row showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    messages.get(position).setSelected(isChecked);

                    // Every number is scanned, so unchecking one keeps the button enabled while
                    // another stays selected; with none selected it is disabled and dimmed to 0.7
                    // alpha.
                    boolean isAtLeastOneSelected = false;
                    for(int i = 0; i < messages.size(); i++) {
                        if(messages.get(i).isSelected()) {
                            confirmButton.setEnabled(true);
                            confirmButton.setAlpha(1);
                            isAtLeastOneSelected = true;
                            break;
                        }
                    }

                    if(!isAtLeastOneSelected) {
                        confirmButton.setEnabled(false);
                        confirmButton.setAlpha((float) 0.7);
                    }

                }
            });
            viewHolder.checkBox.setChecked(providerPhoneNumber.isSelected());
        }

        return rowView;
    }

    protected class ViewHolder
    {
        protected CheckBox checkBox;
    }
}
