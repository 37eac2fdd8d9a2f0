/*
 * Shows the activity_guide layout and closes itself when its close button is tapped, which returns
 * to the screen that started it.
 */
package com.lantera.apneatrainer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * First-run guide, opened once by MainActivity
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This ends only this screen; MainActivityTest shows the guide is not started
                // again on later launches.
                finish();
            }
        });
    }
}
