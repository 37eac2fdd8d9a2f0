/*
 * Times a hold on the main thread. Each click flips isRunning. Starting records startTime and
 * posts ticker, which redraws the time and reposts itself every second until it is removed.
 * Stopping removes the ticker, shows the final whole seconds and passes them to onHoldStopped,
 * which a subclass may override. getLayoutId lets a subclass use its own layout, provided that
 * layout has both view ids looked up here.
 */
package com.lantera.apneatrainer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Times a breath hold: one button starts and stops it, and each hold is saved as a record.
 * CheckActivity times a hold the same way in its own layout.
 */
public class StopwatchActivity extends AppCompatActivity {

    /**
     * The main looper runs ticker on the UI thread, so it may update views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView timeTextView;
    private Button startStopButton;
    /**
     * elapsedRealtime counts steadily, so changing the wall clock does not change a running hold.
     */
    private long startTime;
    private boolean isRunning;

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTime(elapsedSeconds());
            // Each tick recomputes from startTime, so late ticks do not add up to drift in the
            // shown time.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        timeTextView = (TextView) findViewById(R.id.timeTextView);
        startStopButton = (Button) findViewById(R.id.startStopButton);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRunning) {
                    isRunning = false;
                    // The ticker is removed before the final read, so no later tick can overwrite
                    // the final value.
                    handler.removeCallbacks(ticker);
                    int seconds = elapsedSeconds();
                    showTime(seconds);
                    onHoldStopped(seconds);
                    startStopButton.setText(getString(R.string.stopwatch_start));
                } else {
                    isRunning = true;
                    startTime = SystemClock.elapsedRealtime();
                    // post runs the first tick at once, so the display resets to zero on start.
                    handler.post(ticker);
                    startStopButton.setText(getString(R.string.stopwatch_stop));
                }
            }
        });
        startStopButton.setText(getString(R.string.stopwatch_start));
        showTime(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a running ticker would keep reposting itself after the activity is gone.
        handler.removeCallbacks(ticker);
    }

    /**
     * Layout with timeTextView and startStopButton
     */
    protected int getLayoutId() {
        return R.layout.activity_stopwatch;
    }

    /**
     * Saves the hold with the current date
     */
    protected void onHoldStopped(int seconds) {
        new DatabaseConnector(getApplicationContext()).insertRecord(seconds, System.currentTimeMillis());
    }

    /**
     * Records button, set in the layout
     */
    public void showRecords(View view) {
        startActivity(new Intent(this, RecordsActivity.class));
    }

    private int elapsedSeconds() {
        // Integer division truncates: 1999 ms counts as 1 second.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    private void showTime(int seconds) {
        int[] timeVals = TrainingTask.splitToComponentTimes(seconds);
        // %d adds no zero padding, so each component under ten prints as one digit.
        timeTextView.setText(String.format("%d:%d:%d", timeVals[0], timeVals[1], timeVals[2]));
    }
}
