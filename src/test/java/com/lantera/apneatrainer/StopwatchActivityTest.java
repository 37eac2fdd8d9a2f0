/*
 * Robolectric tests that drive the app's screens end to end: they click buttons, move the main
 * looper's clock forward with idle, and read the shown texts. A later screen is built fresh and
 * shows what an earlier one left behind, such as a saved hold or a performance index.
 */
package com.lantera.apneatrainer;

import static com.lantera.apneatrainer.TestHelpers.clickStarts;
import static com.lantera.apneatrainer.TestHelpers.idle;
import static com.lantera.apneatrainer.TestHelpers.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StopwatchActivityTest {

    @Test
    public void timedHoldIsSavedAndListedInRecords() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent stopwatchIntent = clickStarts(main, R.id.stopwatchButton);
        assertEquals(StopwatchActivity.class.getName(), stopwatchIntent.getComponent().getClassName());
        // The stopwatch is built from the intent that the main screen's click started, so it gets
        // whatever that intent carries.
        StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class, stopwatchIntent).setup().get();

        stopwatch.findViewById(R.id.startStopButton).performClick();
        assertEquals("Stop", text(stopwatch, R.id.startStopButton));
        // Moving the clock 65 seconds stands in for the time between Start and Stop.
        idle(65);
        stopwatch.findViewById(R.id.startStopButton).performClick();
        // The 65 seconds appear as hours, minutes and seconds, 0, 1 and 5, with no zero padding.
        assertEquals("0:1:5", text(stopwatch, R.id.timeTextView));
        assertEquals("Start", text(stopwatch, R.id.startStopButton));

        Intent recordsIntent = clickStarts(stopwatch, R.id.recordsButton);
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class, recordsIntent).setup().get();
        TableLayout table = records.findViewById(R.id.tableLayout);
        // One header row plus one row for the single saved hold.
        assertEquals(2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(1);
        // The records table lists the hold in whole seconds, 65, not in the stopwatch's format.
        assertEquals("65", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void noRecordsShowHeaderOnly() {
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        TableLayout table = records.findViewById(R.id.tableLayout);
        // With nothing saved, only the header row is built.
        assertEquals(1, table.getChildCount());
    }

    @Test
    public void checkSetsPerformanceIndexShownInSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        check.findViewById(R.id.startStopButton).performClick();
        idle(90);
        check.findViewById(R.id.startStopButton).performClick();
        // A 90-second hold gives an index shown with two decimals.
        assertEquals("Performance index: 1.50", text(check, R.id.indexTextView));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen shows the same stored index without the label.
        assertEquals("1.50", text(settings, R.id.indexTextView));
    }
}
