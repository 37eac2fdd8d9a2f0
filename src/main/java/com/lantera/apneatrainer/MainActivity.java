/*
 * Runs the main training screen: it reads the chosen training mode and per-stage lengths from
 * shared preferences, hands them to a TrainingTask, and lets the Start button start or stop that
 * task. On the first launch, initApp writes default settings and checkHelp opens the guide once. A
 * Start press is held back until the performance-index flag is set; the askIndex dialog sets it
 * and can open CheckActivity. In the lite build without the no-ads purchase, some presses show a
 * full screen ad instead of starting. The activity stops the task and restores brightness in
 * onPause, and releases the task's speech engine in onDestroy.
 */
package com.lantera.apneatrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every Start press, so counters and timers carry over
     * between presses until stopped.
     */
    private TrainingTask task;
    private SharedPreferences pref;

    /**
     * Read from preferences: 0 selects apnea, 1 pranayama, and any other value the custom stage
     * lengths in prepareTasks.
     */
    private int trainingMode;
    private ProgressBar progressBar;
    /**
     * Reaches the task only as an argument to runTask, so toggling it while a session runs has no
     * effect until the next Start press.
     */
    private boolean isSoundMuted;
    /**
     * Reused across presses and cleared at the start of each prepareTasks call.
     */
    private ArrayList<Integer> tasks = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    private String DEBUG_TAG = "MAIN_DEBUG";


    /**
     * Main Activity for Apnea Trainer
     * Starts Training or shows stopwatch activity, loads InterstitialAd for full screen ads
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Drives the chance of showing an interstitial on a Start press.
        final Random rand = new Random();
        TextView durationText;
        TextView cycleText;
        TextView currentTaskTextView;

        //Getting views and initializing data
        durationText = (TextView) findViewById(R.id.durationText);
        cycleText = (TextView) findViewById(R.id.cycleText);
        currentTaskTextView = (TextView) findViewById(R.id.currentTaskTextView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        isSoundMuted = false;
        // Same preference file that TrainingTask opens, so the settings keys and totals written
        // here are the ones the task reads and updates.
        pref = getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE);

        // TrainingTask rereads this key itself when a session starts, so the value given here only
        // seeds it.
        trainingMode = pref.getInt(getString(R.string.training_mode), 0);
        ImageView bodyImageView = (ImageView) findViewById(R.id.bodyImageView);
        task = new TrainingTask(trainingMode, getApplicationContext(), bodyImageView);

        //Speaker Button listener
        final ImageButton speakerButton = (ImageButton) findViewById(R.id.speakerButton);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Flips the flag and swaps the icon so the button always shows the current state.
                if (isSoundMuted) {
                    isSoundMuted = false;
                    speakerButton.setImageResource(R.drawable.speaker);
                } else {
                    isSoundMuted = true;
                    speakerButton.setImageResource(R.drawable.mute);
                }
            }
        });
        //Settings button listener
        ImageButton settingsButton = (ImageButton) findViewById(R.id.recordsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(sIntent);
            }
        });

        //Start button listener, shows full screen ad from time to time if ads aren't removed
        ImageButton startButton = (ImageButton) findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread on every press so a mode changed in settings is used for this session.
                trainingMode = pref.getInt(getString(R.string.training_mode), 0);
                boolean adsRemoved = pref.getBoolean(SettingsActivity.SKU_PREMIUN_NO_ADS, false);
                // Ads only apply to the lite build when the no-ads flag has not been stored as
                // true; other cases go straight to the index check below.
                if (!adsRemoved && SettingsActivity.APP_IS_LITE) {

                    // rand.nextInt(50) + 1 gives 1 to 50, and 16 of those values are multiples of
                    // 3, so a loaded ad shows on about 16 of 50 presses and the session does not
                    // start on that press. mInterstitialAd is assigned later in onCreate, but a
                    // click can only arrive after onCreate returns.
                    if (mInterstitialAd.isLoaded() && (rand.nextInt(50) + 1) % 3 == 0) {
                        mInterstitialAd.show();
                    } else {
                        Log.d(DEBUG_TAG, Boolean.toString(pref.getBoolean(getString(R.string.is_index_setted), false)));
                        // A session can start only once the performance-index flag is true; until
                        // then each press shows the setup dialog instead.
                        if (pref.getBoolean(getString(R.string.is_index_setted), false)) {
                            pref.edit().putBoolean(getString(R.string.is_index_setted), true).apply();
                            // The stage list must be rebuilt before runTask, because runTask reads
                            // it when it starts a session.
                            prepareTasks(trainingMode);
                            task.runTask(isSoundMuted, progressBar, durationText, cycleText, currentTaskTextView);
                            // Called after runTask so isRunning reflects the new state: Start acts
                            // as a toggle, dimming when a session begins and restoring brightness
                            // when the same button stops it.
                            dimScreen(task.isRunning());
                        } else {
                            askIndex();
                        }
                    }

                } else {
                    if (pref.getBoolean(getString(R.string.is_index_setted), false)) {
                        pref.edit().putBoolean(getString(R.string.is_index_setted), true).apply();
                        prepareTasks(trainingMode);
                        task.runTask(isSoundMuted, progressBar, durationText, cycleText, currentTaskTextView);
                        dimScreen(task.isRunning());
                    } else {
                        askIndex();
                    }

                }
            }
        });
        final ImageButton stopwatchButton = (ImageButton) findViewById(R.id.stopwatchButton);
        stopwatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent swatchIntent = new Intent(MainActivity.this, StopwatchActivity.class);
                startActivity(swatchIntent);
            }
        });

        //Initialize application and full screen ads
        initApp();
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        //Init and reload InterstitialAdd
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading when an ad closes keeps one ready for the next Start press.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Runs after initApp, so the guide flag is read from a file that already holds the
        // defaults.
        checkHelp();
    }

    /**
     * When user leaves application stop training if it's running
     */
    @Override
    protected void onPause() {
        super.onPause();
        // stopTask also saves the session totals and resets the body image, so leaving the screen
        // ends the session rather than pausing it.
        if (task != null)
            task.stopTask();
        // Brightness is restored even if no session ran.
        dimScreen(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the text-to-speech engine created in the TrainingTask constructor.
        task.shutdown();
    }

    /**
     * Lowers the screen brightness while a session runs, when the dim screen setting is on
     */
    private void dimScreen(boolean isRunning) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 0.1f sets a fixed low brightness for this window; BRIGHTNESS_OVERRIDE_NONE hands control
        // back to the system setting.
        params.screenBrightness = isRunning && pref.getBoolean(getString(R.string.is_dim_screen), false)
                ? 0.1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    /**
     * On first launch, change variable to prevent next app initialization
     * write initial values to Shared Preferences
     */
    private void initApp() {
        // Opens the same preference file as the field, under a local name.
        SharedPreferences pref = getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE);

        boolean initiated = pref.getBoolean(getString(R.string.is_initiated), false);
        // The is_initiated flag is written first, so the defaults below are written only on the
        // first launch and later user changes are kept.
        if (!initiated) {
            pref.edit().putBoolean(getString(R.string.is_initiated), true).apply();
            pref.edit().putBoolean(getString(R.string.is_voice), false).apply();
            pref.edit().putBoolean(getString(R.string.is_dim_screen), false).apply();
            pref.edit().putBoolean(getString(R.string.is_vibrate), false).apply();
            pref.edit().putBoolean(getString(R.string.is_reminder), false).apply();

            // Stage lengths in seconds, as TrainingTask turns each entry into a countdown of that
            // many seconds.
            pref.edit().putInt(getString(R.string.apnea_inhale), 1).apply();
            pref.edit().putInt(getString(R.string.apnea_hold), 4).apply();
            pref.edit().putInt(getString(R.string.apnea_exhale), 2).apply();

            pref.edit().putInt(getString(R.string.prana_inhale), 17).apply();
            pref.edit().putInt(getString(R.string.prana_hold), 17).apply();
            pref.edit().putInt(getString(R.string.prana_exhale), 34).apply();
            pref.edit().putInt(getString(R.string.prana_last_hold), 17).apply();

            pref.edit().putInt(getString(R.string.custom_inhale), 8).apply();
            pref.edit().putInt(getString(R.string.custom_hold), 4).apply();
            pref.edit().putInt(getString(R.string.custom_exhale), 16).apply();
            pref.edit().putInt(getString(R.string.custom_last_hold), 4).apply();

            pref.edit().putLong(getString(R.string.total_time), 0L).apply();
            pref.edit().putLong(getString(R.string.total_cycles), 0L).apply();
            pref.edit().putFloat(getString(R.string.performance_index), 1f).apply();
            // Starting false makes the first Start press show the performance-index dialog.
            pref.edit().putBoolean(getString(R.string.is_index_setted), false).apply();
        }

    }

    private void checkHelp() {

        boolean isGuideShowed = pref.getBoolean(getString(R.string.is_guide_showed), false);

        if (!isGuideShowed) {
            // The flag is set before the guide opens, so the guide shows only once even if the
            // user leaves it early.
            pref.edit().putBoolean(getString(R.string.is_guide_showed), true).apply();

            Intent guideIntent = new Intent(MainActivity.this, GuideActivity.class);
            startActivity(guideIntent);
        }

    }

    /**
     * Passes tasks from shared preference to TrainingTask Class in correct order and values
     *
     * @param trainingMode defines cycles. 0 for Apnea Cycle, 1 for Pranayama and 2 for Custom
     */
    private void prepareTasks(int trainingMode) {
        // TrainingTask keeps this same list object after setTasks, so clearing here also changes
        // the list the task reads; that happens only on a Start press, just before runTask.
        tasks.clear();
        // Entries go in stage order (inhale, hold, exhale, then a last hold for modes other than
        // 0), which matches how TrainingTask indexes them by stage: 3 entries for mode 0, 4
        // otherwise.
        switch (trainingMode) {
            case 0:
                // The fallbacks are the defaults that initApp writes first, so they are rarely used.
                tasks.add(pref.getInt(getString(R.string.apnea_inhale), getResources().getInteger(R.integer.apnea_inhale)));
                tasks.add(pref.getInt(getString(R.string.apnea_hold), getResources().getInteger(R.integer.apnea_hold)));
                tasks.add(pref.getInt(getString(R.string.apnea_exhale), getResources().getInteger(R.integer.apnea_exhale)));
                break;
            case 1:
                tasks.add(pref.getInt(getString(R.string.prana_inhale), getResources().getInteger(R.integer.prana_inhale)));
                tasks.add(pref.getInt(getString(R.string.prana_hold), getResources().getInteger(R.integer.prana_hold)));
                tasks.add(pref.getInt(getString(R.string.prana_exhale), getResources().getInteger(R.integer.prana_exhale)));
                tasks.add(pref.getInt(getString(R.string.prana_last_hold), getResources().getInteger(R.integer.prana_last_hold)));
                break;
            // Covers mode 2 and any value other than 0 or 1.
            default:
                tasks.add(pref.getInt(getString(R.string.custom_inhale), getResources().getInteger(R.integer.custom_inhale)));
                tasks.add(pref.getInt(getString(R.string.custom_hold), getResources().getInteger(R.integer.custom_hold)));
                tasks.add(pref.getInt(getString(R.string.custom_exhale), getResources().getInteger(R.integer.custom_exhale)));
                tasks.add(pref.getInt(getString(R.string.custom_last_hold), getResources().getInteger(R.integer.custom_last_hold)));
                break;
        }
        task.setTasks(tasks);
    }

    private void askIndex() {
        AlertDialog.Builder builder;
        // From Lollipop onward the dialog uses the Material alert theme; older versions use the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.app_name))
                .setMessage("First, you need to setup your performance index. This will help you to find the correct settings")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the index as set before opening CheckActivity, so the next Start
                        // press runs a session.
                        pref.edit().putBoolean(getString(R.string.is_index_setted), true).apply();
                        Intent checkIntent = new Intent(MainActivity.this, CheckActivity.class);
                        startActivity(checkIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also marks the index as set, so the dialog does not return;
                        // dismissing it without a button leaves the flag false, and the next press
                        // asks again.
                        pref.edit().putBoolean(getString(R.string.is_index_setted), true).apply();
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
}
