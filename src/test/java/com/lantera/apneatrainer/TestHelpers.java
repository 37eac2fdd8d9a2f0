package com.lantera.apneatrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Shared steps of the tests: the app's preferences, the main looper's clock and the screens.
 */
final class TestHelpers {

    private TestHelpers() {
    }

    static SharedPreferences pref() {
        // Tests read and write this file by name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE);
    }

    /** Launches the training screen with the index already set, so Start trains at once */
    static ActivityController<MainActivity> launchTrainingScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Set after setup, so the flag is unset during MainActivity's onCreate. commit writes
        // synchronously, so the next read sees it.
        pref().edit().putBoolean("is_index_setted", true).commit();
        return controller;
    }

    static void idle(int seconds) {
        // Runs every main-looper task that falls due within the given time, such as timer ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the intent of the activity that the click started */
    static Intent clickStarts(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Null if the click started nothing; each started intent is returned only once.
        return shadowOf(activity).getNextStartedActivity();
    }
}
