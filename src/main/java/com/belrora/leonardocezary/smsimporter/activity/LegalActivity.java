package com.belrora.leonardocezary.smsimporter.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.pro.R;

/**
 * The menu's Legal screen: one text.
 */
public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.legal_text);
        setContentView(text);
    }
}
