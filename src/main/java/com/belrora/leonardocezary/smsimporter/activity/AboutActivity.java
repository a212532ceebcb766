package com.belrora.leonardocezary.smsimporter.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.pro.R;

/**
 * The menu's About screen: one text. LegalActivity is the same screen with its own text.
 */
public class AboutActivity extends AppCompatActivity {

    protected int textId() {
        return R.string.about_text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(textId());
        setContentView(text);
    }
}
