/*
 * Builds the report screen in code, without a layout file: a vertical LinearLayout holds the
 * report text and then the send button, whose click passes a mail intent to the system chooser.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.pro.R;

/**
 * The menu's bug report screen: the button opens the phone's mail app on a new report, with the
 * subject filled in and the address left to the user.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 is in dp, and multiplying by the screen density gives pixels, so a density of 2.0
        // pads by 32 px and 0.75 by 12 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(R.string.report_text);
        layout.addView(text);

        Button send = new Button(this);
        send.setText(R.string.report_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO on a bare mailto: URI offers only apps that handle mailto links,
                // and it leaves the recipient empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject));
                // The chooser's title reuses the button's text.
                startActivity(Intent.createChooser(intent, getString(R.string.report_send)));
            }
        });
        layout.addView(send);
        setContentView(layout);
    }
}
