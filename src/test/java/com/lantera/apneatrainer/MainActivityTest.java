/*
 * Drives MainActivity under Robolectric through launch, first-run defaults, the index prompt, a
 * full apnea cycle, mode changes, muting, leaving the screen and screen dimming. Results are read
 * back from views, shared preferences and shadows of the alarm, vibrator and text-to-speech
 * services. The tests advance the clock with idle(n), using stage lengths as n, so each stage
 * boundary is reached by idling exactly that stage's length.
 */
package com.lantera.apneatrainer;

import static com.lantera.apneatrainer.TestHelpers.clickStarts;
import static com.lantera.apneatrainer.TestHelpers.idle;
import static com.lantera.apneatrainer.TestHelpers.launchTrainingScreen;
import static com.lantera.apneatrainer.TestHelpers.pref;
import static com.lantera.apneatrainer.TestHelpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTrainingScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lantera.apneatrainer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The intent comes from the package manager's launch entry, so this checks that
        // MainActivity is what the launcher opens, showing the resting body drawable.
        assertEquals(R.drawable.body, imageOf((ImageView) main.findViewById(R.id.bodyImageView)));

        // The button with id recordsButton starts SettingsActivity. Building that screen from the
        // started intent checks that it can be created.
        Intent settings = clickStarts(main, R.id.recordsButton);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
    }

    @Test
    public void firstLaunchWritesDefaultsAndOpensGuideOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the first launch, the guide is started without any click.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideActivity.findViewById(R.id.closeButton).performClick();
        assertTrue(guideActivity.isFinishing());

        List<Integer> defaults = new ArrayList<>();
        for (String key : new String[]{"apnea_inhale", "apnea_hold", "apnea_exhale", "prana_inhale", "prana_hold",
                "prana_exhale", "prana_last_hold", "custom_inhale", "custom_hold", "custom_exhale", "custom_last_hold"}) {
            defaults.add(pref().getInt(key, -1));
        }
        // The expected order is apnea inhale, hold and exhale (1, 4, 2), then pranayama (17, 17,
        // 34, 17), then custom (8, 4, 16, 4).
        assertEquals(Arrays.asList(1, 4, 2, 17, 17, 34, 17, 8, 4, 16, 4), defaults);
        assertEquals(0L, pref().getLong("total_time", -1));
        assertEquals(1f, pref().getFloat("performance_index", -1), 0f);
        // The index flag starts false, so the first Start click shows the index prompt, as the
        // next test relies on.
        assertFalse(pref().getBoolean("is_index_setted", true));

        // The value changed before the second launch survives it, and no guide starts, so defaults
        // are written only on the first run.
        pref().edit().putInt("apnea_inhale", 3).commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(3, pref().getInt("apnea_inhale", -1));
    }

    @Test
    public void indexPromptOkOpensCheckAndIsNotAskedAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startButton).performClick();
        // On a fresh install the index has not been asked for, so Start shows a dialog instead of
        // training.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs queued main-thread work without advancing time, so the dialog's posted
        // action completes.
        idle(0);
        assertEquals(CheckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.startButton).performClick();
        // The latest dialog is still the first one, so no second prompt appears and training runs
        // instead.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        idle(1);
        assertEquals("HOLD ON: 3", text(main, R.id.currentTaskTextView));
    }

    @Test
    public void indexPromptCancelJustCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.startButton).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Cancelling still marks the index as asked, so later starts go straight to training.
        assertTrue(pref().getBoolean("is_index_setted", false));
    }

    @Test
    public void apneaCycleShowsStagesSpeaksAndVibrates() {
        MainActivity main = launchTrainingScreen().get();
        // Voice and vibrate are turned on after launch but before Start, and the assertions below
        // show they apply to this session.
        pref().edit().putBoolean("is_voice", true).putBoolean("is_vibrate", true).commit();
        ImageView body = main.findViewById(R.id.bodyImageView);
        ProgressBar bar = main.findViewById(R.id.progressBar);

        main.findViewById(R.id.startButton).performClick();
        idle(0);
        // At the start of a stage the counter reads the stage length minus one: a 1-second inhale
        // reads 0 and a 4-second hold reads 3.
        assertEquals("INHALE: 0", text(main, R.id.currentTaskTextView));
        // The progress bar's maximum equals the current stage length: 1 for inhale, 4 for hold.
        assertEquals(1, bar.getMax());
        assertEquals(R.drawable.body_inhale_1, imageOf(body));

        idle(1);
        assertEquals("HOLD ON: 3", text(main, R.id.currentTaskTextView));
        assertEquals(4, bar.getMax());
        assertEquals(R.drawable.body, imageOf(body));
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Entering the hold stage triggers a 500 ms vibration.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        idle(4);
        assertEquals("EXHALE: 1", text(main, R.id.currentTaskTextView));
        assertEquals(R.drawable.body_exhale_1, imageOf(body));
        // The cycle count rises only when exhale ends, so it is still 0 here.
        assertEquals("Cycles: 0", text(main, R.id.cycleText));

        idle(2);
        assertEquals("INHALE: 0", text(main, R.id.currentTaskTextView));
        assertEquals("Cycles: 1", text(main, R.id.cycleText));
        // The session time after one full cycle reads 8, the same figure that pausing later adds
        // to total_time.
        assertEquals("Session: 0:0:8", text(main, R.id.durationText));
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // containsAll ignores order, so this checks the stage names and the final countdown words
        // were spoken, not their sequence.
        assertTrue(spoken.containsAll(Arrays.asList("Inhale", "Hold on", "Exhale", "2", "1", "0")));

        // This click stops training; five more idle seconds leave the session time unchanged, so
        // time accrues only while running.
        main.findViewById(R.id.startButton).performClick();
        idle(5);
        assertEquals("Session: 0:0:8", text(main, R.id.durationText));
    }

    @Test
    public void modeChosenAfterLaunchRunsItsStagesOnNextStart() {
        ActivityController<MainActivity> controller = launchTrainingScreen();
        MainActivity main = controller.get();
        // Mode 1 is set after launch, and the Start click inside stageLengths picks it up: 17, 17,
        // 34, 17, then the next cycle's 17 inhale.
        pref().edit().putInt("training_mode", 1).commit();
        assertEquals(Arrays.asList(17, 17, 34, 17, 17), stageLengths(main, 5));
        // This click stops the session that stageLengths started.
        main.findViewById(R.id.startButton).performClick();

        controller.pause();
        // The premium flag lets the custom radio button be chosen; SettingsActivityTest shows the
        // choice is refused without it.
        pref().edit().putBoolean(SettingsActivity.SKU_PREMIUM, true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.customRadioButton).performClick();
        ((EditText) settings.findViewById(R.id.inhaleTextEdit)).setText("3");
        // After resuming, the next start uses custom mode with inhale 3: 3, 4, 16, 4, then 3
        // again.
        controller.resume();
        assertEquals(Arrays.asList(3, 4, 16, 4, 3), stageLengths(main, 5));
    }

    @Test
    public void mutedSessionSpeaksNothing() {
        MainActivity main = launchTrainingScreen().get();
        pref().edit().putBoolean("is_voice", true).commit();
        ImageButton speaker = main.findViewById(R.id.speakerButton);

        // Muting is a button on this screen, not a preference: it swaps the icon and silences
        // speech even though is_voice is on.
        speaker.performClick();
        assertEquals(R.drawable.mute, imageOf(speaker));
        main.findViewById(R.id.startButton).performClick();
        idle(3);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());

        speaker.performClick();
        assertEquals(R.drawable.speaker, imageOf(speaker));
    }

    @Test
    public void leavingCountsSessionOnceAndSetsReminderForTomorrow() {
        ActivityController<MainActivity> controller = launchTrainingScreen();
        MainActivity main = controller.get();
        main.findViewById(R.id.startButton).performClick();
        // idle(7) covers one full 1 + 4 + 2 apnea cycle.
        idle(7);

        // Pausing adds the session's time and cycles to the totals, resets the body image and
        // schedules the reminder about one day ahead, checked within a one-minute tolerance.
        controller.pause();
        assertEquals(8L, pref().getLong("total_time", -1));
        assertEquals(1L, pref().getLong("total_cycles", -1));
        assertEquals(R.drawable.body, imageOf((ImageView) main.findViewById(R.id.bodyImageView)));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long inADay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inADay) < 60_000);

        // A resume and pause with no new training adds nothing, so a session is counted once.
        controller.resume().pause();
        assertEquals(8L, pref().getLong("total_time", -1));
        assertEquals(1L, pref().getLong("total_cycles", -1));

        controller.resume();
        main.findViewById(R.id.startButton).performClick();
        idle(7);
        main.findViewById(R.id.startButton).performClick();
        // Stop, then start again at once: the totals become 16 and 2, so the stopped session
        // counts once and the restarted, unadvanced one adds nothing.
        main.findViewById(R.id.startButton).performClick();
        controller.pause();
        assertEquals(16L, pref().getLong("total_time", -1));
        assertEquals(2L, pref().getLong("total_cycles", -1));
    }

    @Test
    public void dimSettingDimsScreenOnlyWhileTraining() {
        ActivityController<MainActivity> controller = launchTrainingScreen();
        MainActivity main = controller.get();

        main.findViewById(R.id.startButton).performClick();
        // With dimming off, training leaves the brightness override unset.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0f);
        main.findViewById(R.id.startButton).performClick();

        pref().edit().putBoolean("is_dim_screen", true).commit();
        main.findViewById(R.id.startButton).performClick();
        // With dimming on, the screen brightness is lowered into [0, 1) while training.
        assertTrue(brightness(main) >= 0 && brightness(main) < 1);
        main.findViewById(R.id.startButton).performClick();
        // Stopping training restores the override to none.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0f);

        main.findViewById(R.id.startButton).performClick();
        // Pausing in the middle of training also restores it.
        controller.pause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(main), 0f);
    }

    /** Starts a session and reads the length of each stage from the progress bar */
    private static List<Integer> stageLengths(MainActivity main, int stages) {
        // Each stage length is read as the bar's maximum right after the stage begins, and then
        // exactly that many seconds are idled to reach the next stage.
        ProgressBar bar = main.findViewById(R.id.progressBar);
        List<Integer> lengths = new ArrayList<>();
        main.findViewById(R.id.startButton).performClick();
        for (int i = 0; i < stages; i++) {
            lengths.add(bar.getMax());
            idle(bar.getMax());
        }
        return lengths;
    }

    private static int imageOf(ImageView view) {
        // getCreatedFromResId tells which drawable resource the view is showing.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static float brightness(MainActivity main) {
        // This reads BRIGHTNESS_OVERRIDE_NONE unless the activity has set its own window
        // brightness.
        return main.getWindow().getAttributes().screenBrightness;
    }
}
