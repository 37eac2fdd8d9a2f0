/*
 * Shows the stored records as a table, with a header row of Duration and Date followed by one row
 * per record from DatabaseConnector.getRecords. Durations are shown as they are stored, and each
 * date is a millisecond timestamp string formatted as a year-month-day day.
 */
package com.lantera.apneatrainer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class RecordsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);

        createTableLayout();
    }

    private void createTableLayout() {
        Context context = getApplicationContext();
        DatabaseConnector dbConnector = new DatabaseConnector(context);

        // The tuple carries two parallel lists: x holds durations and y holds timestamps, read
        // pair by pair below.
        DatabaseConnector.Tuple tupleRes =  dbConnector.getRecords();


        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT));
        TextView tduration = new TextView(this);
        TextView tdate = new TextView(this);
        tduration.setText("Duration");
        tduration.setPadding(32,18,3,18);
        tdate.setText("Date");
        tdate.setPadding(32,18,3,18);
        tableRow.addView(tduration);
        tableRow.addView(tdate);
        // The header goes at index 0 so record rows can be placed at i + 1 after it.
        tableLayout.addView(tableRow, 0);
        // Unchecked casts: because of erasure, a wrong element type would only fail when an
        // element is used, not here.
        List tDurations = (List<Integer>) tupleRes.x;
        List tDates = (List<String>) tupleRes.y;

        // The row count follows the durations list, and each index is also looked up in the dates
        // list, so that list needs at least as many entries.
        for (int i = 0; i < tDurations.size();i++) {
            TableRow tableRow1 = new TableRow(this);
            tableRow1.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT));
            TextView tduration1 = new TextView(this);
            TextView tdate1 = new TextView(this);
            tduration1.setText(tDurations.get(i).toString());
            tduration1.setPadding(32,3,3,3);
            tdate1.setText(printDateFromTimestamp(tDates.get(i).toString()));
            tdate1.setPadding(32,3,3,3);

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT);
            tduration1.setLayoutParams(params);
            tdate1.setLayoutParams(params);
            tableRow1.addView(tduration1);
            tableRow1.addView(tdate1);
            // Offset by one to keep the header first: record 0 goes to row 1, record 1 to row 2.
            tableLayout.addView(tableRow1, i+1);
        }

    }

    /**
     * Turns a millisecond timestamp given as text into a date string.
     */
    private String printDateFromTimestamp(String tm){

        // Long.parseLong throws NumberFormatException if the stored value is not a whole number.
        Timestamp stamp = new Timestamp(Long.parseLong(tm));
        Date date = new Date(stamp.getTime());
        // Formats in the device's default time zone, so the same timestamp can show a different
        // day on another device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
