package com.lantera.apneatrainer;

import android.content.Context;
import android.widget.TextView;

/**
 * Performance check: times one breath hold like the stopwatch and sets the performance index to
 * the minutes held.
 */
public class CheckActivity extends StopwatchActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check;
    }

    /**
     * Replaces the stopwatch's save, so a check hold is never stored as a record.
     */
    @Override
    protected void onHoldStopped(int seconds) {
        // Minutes as a fraction: a 90 second hold gives 1.5.
        float performanceIndex = seconds / 60f;
        getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE).edit()
                .putFloat(getString(R.string.performance_index), performanceIndex).apply();

        TextView indexTextView = (TextView) findViewById(R.id.indexTextView);
        // Two decimals, e.g. 1.5 shows as 1.50.
        indexTextView.setText(String.format("%s: %.2f", getString(R.string.StatisticsLabelKey04), performanceIndex));
    }
}
