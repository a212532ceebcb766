package com.belrora.leonardocezary.smsimporter.activity;

import com.belrora.leonardocezary.smsimporter.pro.R;

/**
 * The menu's Legal screen: one text.
 */
public class LegalActivity extends AboutActivity {

    @Override
    protected int textId() {
        return R.string.legal_text;
    }
}
