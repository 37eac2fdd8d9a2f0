package com.lantera.apneatrainer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * How to use the app, opened from Settings
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static page: it only shows the layout and keeps no state.
        setContentView(R.layout.activity_help);
    }
}
