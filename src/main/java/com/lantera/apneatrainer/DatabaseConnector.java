package com.lantera.apneatrainer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the breath holds timed on the stopwatch: duration in seconds and date as epoch
 * milliseconds.
 */
public class DatabaseConnector {

    /**
     * The schema is created by onCreate only, when this file does not exist yet.
     */
    private static final String DATABASE_NAME = "records.db";
    /**
     * Raising this runs onUpgrade, which leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper dbOpenHelper;

    /**
     * Pair of values, x and y
     */
    public static class Tuple<X, Y> {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

    public DatabaseConnector(Context context) {
        // Nothing opens until the first read or write, and each call below closes the helper
        // again.
        dbOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "duration INTEGER NOT NULL, date INTEGER NOT NULL);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Saves one breath hold
     *
     * @param duration seconds held
     * @param date     epoch milliseconds
     */
    public void insertRecord(int duration, long date) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Values go in as bound arguments, so no quoting is needed.
        db.execSQL("INSERT INTO records (duration, date) VALUES (?, ?);", new Object[]{duration, date});
        dbOpenHelper.close();
    }

    /**
     * All records in the order they were saved
     *
     * @return x: durations in seconds, y: dates as decimal epoch-millisecond strings
     */
    public Tuple<List<Integer>, List<String>> getRecords() {
        List<Integer> durations = new ArrayList<>();
        List<String> dates = new ArrayList<>();

        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // AUTOINCREMENT ids only grow, so ordering by _id gives the order of saving.
        Cursor cursor = db.rawQuery("SELECT duration, date FROM records ORDER BY _id;", null);
        while (cursor.moveToNext()) {
            durations.add(cursor.getInt(0));
            // The same index in both lists is one record. An empty table gives two empty lists. A
            // date of 1000 ms comes back as "1000".
            dates.add(Long.toString(cursor.getLong(1)));
        }
        cursor.close();
        dbOpenHelper.close();

        return new Tuple<>(durations, dates);
    }
}
