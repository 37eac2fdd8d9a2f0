/*
 * Shows the static activity_faq layout; there is nothing to do beyond inflating it.
 */
package com.lantera.apneatrainer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Answers to common questions, opened from Settings
 */
public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }
}
