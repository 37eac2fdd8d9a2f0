/*
 * Drives one breathing session: a one-second CountDownTimer counts down the current stage's
 * length, and when it finishes checkTasks advances the stage and starts the next timer, so the
 * session runs as a chain of timers until stopped. A second timer, running alongside at 300 ms,
 * steps the body animation frames for the current stage. Text-to-speech, vibration and on-screen
 * text follow each stage and second. The owning activity must call setTasks before runTask.
 * runTask both starts and stops; a stop, like stopTask, adds the session's seconds and cycles to
 * the totals in preferences and schedules a reminder alarm one day later.
 */
package com.lantera.apneatrainer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class for Apneatrainer Activity, contains all necessary methods for main tasks
 */

public final class TrainingTask {

    private Context context;
    private Vibrator vibrator;

    /**
     * Stage lengths in seconds indexed by stage; it needs 3 entries in mode 0 and 4 otherwise, or
     * tasks.get(stage) goes out of range.
     */
    private ArrayList<Integer> tasks = new ArrayList<>();

    /**
     * Seconds left in the current stage; runTimer sets it and each tick lowers it by one.
     */
    private int count;
    private int trainingMode;
    /**
     * Seconds counted across the whole session; saveSession adds it to the stored total and then
     * zeroes it.
     */
    private int sessionDuration;
    /**
     * Full cycles finished: increases each time the stage wraps back to 0.
     */
    private int cyclesDone;
    /**
     * Index into tasks and modes: 0 inhale, 1 hold, 2 exhale, 3 last hold.
     */
    private int stage;
    /**
     * Seconds elapsed in the current stage, used as the progress bar value against a max of the
     * stage length.
     */
    private int progress;
    /**
     * Animation frame index, kept in 0 to 11 by the image timer.
     */
    private int imageCount;

    private boolean isVoiceCount;
    private boolean isSoundMuted;
    private boolean isVibrate;

    /**
     * Non-null exactly while a session runs, since isRunning and runTask test it to tell a start
     * from a stop.
     */
    private CountDownTimer cTimer;
    /**
     * Created and cancelled together with cTimer, so it can be cancelled whenever cTimer is
     * non-null.
     */
    private CountDownTimer iTimer;

    private TextToSpeech speaker;
    private SharedPreferences pref;
    /**
     * Spoken names per stage; indices 1 and 3 share the hold text.
     */
    private String[] modes;
    private ImageView imageView;


    TrainingTask(int trainingMode, Context c, ImageView im) {

        this.trainingMode = trainingMode;
        context = c;

        modes = new String[]{
                context.getString(R.string.InhaleKEY),
                context.getString(R.string.HoldOnKEY),
                context.getString(R.string.ExhaleKEY),
                context.getString(R.string.HoldOnKEY)
        };
        // The engine starts asynchronously; US English is set only if initialization does not
        // report an error.
        speaker = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    speaker.setLanguage(Locale.US);
                }
            }
        });
        pref = context.getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        imageView = im;
    }

    /**
     * Go to next stage (Inhale, Hold On, Exhale)if tasks is over
     * Call RunTimer
     */
    private void checkTasks(final ProgressBar bar, final TextView durationText, final TextView cycleText, final TextView currentTask) {
        // Set stage, check for max
        if (trainingMode == 0) {
            // The stage wraps after its last index: in mode 0, stage 2 becomes 0 (2 + 1 is above
            // 2), while in other modes stage 2 becomes 3 and stage 3 becomes 0.
            stage = stage + 1 <= 2 ? ++stage : 0;
        } else {
            stage = stage + 1 <= 3 ? ++stage : 0;
        }
        // Set new count
        count = tasks.get(stage);

        // Counter
        if (stage == 0) {
            // Reaching stage 0 again means a full cycle has ended, so the first cycle is counted
            // only when it completes.
            cyclesDone++;
        }
        // Speaker sound
        if (!isSoundMuted) {
            if (isVoiceCount) {
                // With QUEUE_FLUSH, later speech cuts this off; runTimer speaks the stage name
                // again when it starts the next timer.
                speaker.speak(modes[stage], TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        // Vibration
        if (isVibrate) {
            // Vibrates for 500 ms at each stage change.
            vibrator.vibrate(500);
        }

        // This closes the loop: runTimer's onFinish calls checkTasks, which starts the next
        // runTimer.
        runTimer(bar, durationText, cycleText, currentTask);
    }

    /**
     * Runs Timer and imageView Counter with interval according to reference Count
     */
    private void runTimer(final ProgressBar bar, final TextView durationText, final TextView cycleText, final TextView currentTask) {
        // Resets the per-stage counters and progress bar, so each stage starts from zero.
        count = tasks.get(stage);
        progress = 0;
        imageCount = 0;
        bar.setMax(count);
        bar.setProgress(0);

        if (!isSoundMuted) {
            // The stage name is spoken whenever sound is on, even with the voice count off.
            speaker.speak(modes[stage], TextToSpeech.QUEUE_FLUSH, null);
        }

        // Lasts the stage length in seconds and ticks once a second; for example, a hold of 4 runs
        // 4000 ms.
        cTimer = new CountDownTimer(count * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Each tick lowers the remaining count, adds to stage progress and adds one second
                // to the session total.
                count--;
                progress++;
                sessionDuration += 1;
                bar.setProgress(progress);
                int[] timeVals = splitToComponentTimes(sessionDuration);

                if (!isSoundMuted) {
                    if (isVoiceCount) {
                        // Counts the remaining seconds aloud only when both sound is on and voice
                        // counting is enabled.
                        speaker.speak(Integer.toString(count), TextToSpeech.QUEUE_FLUSH, null);
                    }
                }

                // Fields are not zero-padded: 3725 seconds shows as Session: 1:2:5.
                durationText.setText(String.format("Session: %d:%d:%d", timeVals[0], timeVals[1], timeVals[2]));
                cycleText.setText(String.format("%s: %s", context.getString(R.string.CyclesKEY), cyclesDone));
                currentTask.setText(String.format("%s: %d", modes[stage], count).toUpperCase());
            }

            public void onFinish() {
                // Moves to the next stage and starts its timer; this chain ends only when a stop
                // cancels cTimer.
                checkTasks(bar, durationText, cycleText, currentTask);
            }
        };
        cTimer.start();
        // Runs for the same length as the stage but ticks every 300 ms to step the animation; its
        // onFinish does nothing, because the next stage's runTimer creates a new one.
        iTimer = new CountDownTimer(count * 1000, 300) {
            public void onTick(long millisUntilFinished) {
                changeImage();
                imageCount++;
                // Wraps after 12 frames, so the animation repeats every 3.6 seconds (12 × 300 ms).
                if (imageCount > 11) {
                    imageCount = 0;
                }
            }
            public void onFinish() {

            }
        };
        iTimer.start();
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it are seen here.
     */
    void setTasks(ArrayList<Integer> newTasks) {
        tasks = newTasks;
    }

    /**
     * Entry point of the TrainingTask
     */
    void runTask(boolean muted, final ProgressBar bar, final TextView durationText, final TextView cycleText, final TextView currentTask) {
        // Stored on both start and stop, since the timers read this field.
        isSoundMuted = muted;

        // A second call while running acts as stop: it cancels both timers and saves the totals.
        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;

            iTimer.cancel();
            iTimer = null;
            saveSession();
        } else {
            // Only a start resets the counters and stage and rereads the mode, voice and vibration
            // settings, so settings changed mid-session apply on the next start.
            cyclesDone = 0;
            sessionDuration = 0;
            stage = 0;
            trainingMode = pref.getInt(context.getString(R.string.training_mode), 0);
            isVoiceCount = pref.getBoolean(context.getString(R.string.is_voice), false);
            isVibrate = pref.getBoolean(context.getString(R.string.is_vibrate), false);
            // The first stage starts here without checkTasks, so there is no vibration and no
            // cycle count at the session start.
            runTimer(bar, durationText, cycleText, currentTask);
        }
    }

    boolean isRunning() {
        // True between a start and the next stop, including across stage changes, because each
        // runTimer assigns a new cTimer.
        return cTimer != null;
    }

    /**
     * Releases the speech engine once the screen that owns this task is destroyed
     */
    void shutdown() {
        // The task can no longer speak after this, so it must be the last call on this object.
        speaker.shutdown();
    }

    /**
     * Saving happens even if nothing ran, which then adds zero. A session stopped through runTask
     * is saved there, so it adds zero here.
     */
    void stopTask() {

        if (cTimer != null) {
            cTimer.cancel();
            cTimer = null;

            iTimer.cancel();
            iTimer = null;
        }
        saveSession();
        // Puts back the still body image, since the image timer may have stopped on any frame.
        imageView.setImageResource(R.drawable.body);
    }

    private void saveSession() {
        long time = pref.getLong(context.getString(R.string.total_time), 0L);
        long cycles = pref.getLong(context.getString(R.string.total_cycles), 0L);

        // sessionDuration is seconds and cyclesDone is a count, and both are added to the running
        // totals.
        time += sessionDuration;
        cycles += cyclesDone;
        sessionDuration = 0;
        cyclesDone = 0;


        pref.edit().putLong(context.getString(R.string.total_cycles), cycles).apply();
        pref.edit().putLong(context.getString(R.string.total_time), time).apply();

        Calendar cal = Calendar.getInstance();

        // The reminder is set for the same time one day after the session was saved.
        cal.add(Calendar.DATE, 1); // +1 day
        setAlarm(cal);
    }

    private void setAlarm(Calendar target) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and the same intent give the same PendingIntent each time, so each new
        // alarm replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), pendingIntent);
    }

    public static int[] splitToComponentTimes(long longVal) {
        // Splits seconds into hours, minutes and seconds: 3725 gives hours 1, remainder 125,
        // minutes 2, seconds 5.
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = {hours, mins, secs};
        return ints;
    }

    private void changeImage() {
        // Inhale uses the 12 inhale frames indexed by imageCount, and exhale uses the 12 exhale
        // frames.
        if (stage == 0) {
            switch (imageCount) {
                case 0:
                    imageView.setImageResource(R.drawable.body_inhale_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.body_inhale_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.body_inhale_3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.body_inhale_4);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.body_inhale_5);
                    break;
                case 5:
                    imageView.setImageResource(R.drawable.body_inhale_6);
                    break;
                case 6:
                    imageView.setImageResource(R.drawable.body_inhale_7);
                    break;
                case 7:
                    imageView.setImageResource(R.drawable.body_inhale_8);
                    break;
                case 8:
                    imageView.setImageResource(R.drawable.body_inhale_9);
                    break;
                case 9:
                    imageView.setImageResource(R.drawable.body_inhale_10);
                    break;
                case 10:
                    imageView.setImageResource(R.drawable.body_inhale_11);
                    break;
                case 11:
                    imageView.setImageResource(R.drawable.body_inhale_12);
                    break;
                default:
                    imageView.setImageResource(R.drawable.body);
                    break;
            }

        } else if (stage == 1 || stage == 3) {
            imageView.setImageResource(R.drawable.body);
        } else {
            switch (imageCount) {
                case 0:
                    imageView.setImageResource(R.drawable.body_exhale_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.body_exhale_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.body_exhale_3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.body_exhale_4);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.body_exhale_5);
                    break;
                case 5:
                    imageView.setImageResource(R.drawable.body_exhale_6);
                    break;
                case 6:
                    imageView.setImageResource(R.drawable.body_exhale_7);
                    break;
                case 7:
                    imageView.setImageResource(R.drawable.body_exhale_8);
                    break;
                case 8:
                    imageView.setImageResource(R.drawable.body_exhale_9);
                    break;
                case 9:
                    imageView.setImageResource(R.drawable.body_exhale_10);
                    break;
                case 10:
                    imageView.setImageResource(R.drawable.body_exhale_11);
                    break;
                case 11:
                    imageView.setImageResource(R.drawable.body_exhale_12);
                    break;
                default:
                    imageView.setImageResource(R.drawable.body);
                    break;
            }
        }
    }
}
