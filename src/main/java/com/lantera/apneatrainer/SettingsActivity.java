/*
 * Runs the settings screen: the user picks one of three breathing-training modes, sets its phase
 * durations, toggles app preferences and views or resets lifetime statistics, and all of it is
 * kept in one private SharedPreferences file. Apnea durations come from one seek-bar position,
 * pranayama durations from another, and custom durations from four text fields; every edit ends in
 * saveState, which rewrites the mode and all eleven durations. initSavedState reloads them once
 * every view and listener is wired, and the seek-bar and text-field calls it makes fire those
 * listeners. In the lite build, pranayama and custom modes stay locked until a purchase flag is
 * stored under a product id; purchases go through a bound billing service and land in
 * onActivityResult. The screen also links to help, FAQ, a feedback mail, the store page and a
 * check screen.
 */
package com.lantera.apneatrainer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Training modes; saveState stores them as 0, 1 and 2 in declaration order, and initSavedState
     * maps those numbers back, with any value above 1 meaning custom.
     */
    public enum Mode {
        APNEA_MODE,
        PRANAYAMA_MODE,
        CUSTOME_MODE
    }
    private String DEBUG_TAG="SETTINGS_DEBUG";
    /**
     * The mode last applied by switchState; saveState switches on it, so it must be set before the
     * first save or the enum switch throws NullPointerException.
     */
    private Mode currentMode;


    //in-app purchase
    IInAppBillingService mService;

    /**
     * Receives the billing service binder asynchronously after initPurchase binds; until
     * onServiceConnected runs, mService stays null and purchaseItem does nothing.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference on disconnect makes purchaseItem return early instead of
            // calling a dead binder, and makes onDestroy skip the unbind.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy so getBuyIntent can be called on it as a
            // normal Java interface.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    private SharedPreferences pref;
    /**
     * Apnea durations, kept in the ratio inhale : exhale : hold = 1 : 2 : 4 by the seek bar and
     * the plus and minus buttons, so a seek-bar position of 3 gives 3, 6 and 12.
     */
    private int apneaInhale;
    private int apneaExhale;
    private int apneaHold;
    /**
     * Pranayama durations; exhale is the seek-bar position plus 18, and the other three each equal
     * exhale minus 17.
     */
    private int pranaInhale;
    private int pranaExhale;
    private int pranaHold;
    private int pranaLastHold;
    /**
     * Custom durations typed by the user; an empty field is stored as 0.
     */
    private int customInhale;
    private int customExhale;
    private int customHold;
    private int customLastHold;

    private RadioButton apneaRadioButton;
    private RadioButton pranaRadioButton;
    private RadioButton customRadioButton;

    private SeekBar apneaSeekBar;
    private TextView apneaHoldTextView;
    private TextView apneaInhaleTextView;
    private TextView apneaExhaleTextView;

    private TextView pranaHoldTextView;
    private TextView pranaInhaleTextView;
    private TextView pranaExhaleTextView;
    private TextView pranaLastHoldTextView;
    private SeekBar pranaSeekBar;

    private EditText inhaleTextEdit;
    private EditText exhaleTextEdit;
    private EditText holdTextEdit;
    private EditText lastHoldTextEdit;

    private Switch dimSwitch;
    private Switch voiceSwitch;
    private Switch vibrateSwitch;
    private Switch reminderSwitch;


    private Button pranaMinusButton;
    private Button pranaPlusButton;

    private Button apneaMinusButton;
    private Button apneaPlusButton;

    private TextView timeTextView;
    private TextView cyclesTextView;
    private TextView indexTextView;


    /**
     * Both product ids double as boolean preference keys: onActivityResult writes true under the
     * bought product id, and the mode radio buttons unlock if either key is true.
     */
    static public String SKU_PREMIUN_NO_ADS="fullnoads_001";
    static public String SKU_PREMIUM="premium";
    /**
     * Selects the lite build, which gates pranayama and custom modes behind a purchase and shows
     * the purchase rows; when false, those rows are hidden and no billing service is bound.
     */
    static public boolean APP_IS_LITE=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.SettingsKEY));

        // Every setting, duration, statistic and purchase flag on this screen is read from and
        // written to this one private preferences file.
        pref =getSharedPreferences("com.lantera.apneatrainer", Context.MODE_PRIVATE);

        // APNEA
        apneaInhaleTextView = (TextView) findViewById(R.id.apneaInhaleTextView);
        apneaHoldTextView = (TextView) findViewById(R.id.apneaHoldTextView);
        apneaExhaleTextView=(TextView)findViewById(R.id.apneadExhaleTextView);


        apneaRadioButton=(RadioButton)findViewById(R.id.apneaRadioButton);
        // Apnea mode is never gated, so selecting it switches and persists right away.
        apneaRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                switchState(Mode.APNEA_MODE);
                saveState();
            }
        });

        //PRANA
        pranaRadioButton=(RadioButton)findViewById(R.id.pranaRadioButton);
        pranaRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Lite build with neither purchase flag set: the mode is locked and the user
                    // is offered an upgrade instead.
                    if(APP_IS_LITE) {
                        if (  !(pref.getBoolean(SKU_PREMIUM, false)) && !(pref.getBoolean(SKU_PREMIUN_NO_ADS, false))) {
                            {
                                // The tapped radio button has already checked itself, so switching
                                // back to apnea undoes that visually; saveState is not called
                                // here, so the stored mode is left as it was.
                                switchState(Mode.APNEA_MODE);
                                askBuy();
                            }
                        } else {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            switchState(Mode.PRANAYAMA_MODE);
                            saveState();
                        }
                    }
                    else
                    {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        switchState(Mode.PRANAYAMA_MODE);
                        saveState();
                    }
            }
        });

        //Custom
        customRadioButton=(RadioButton)findViewById(R.id.customRadioButton);
        // Same purchase gate as the pranayama button, leading to custom mode when either flag is
        // set.
        customRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(APP_IS_LITE) {

                    if (!(pref.getBoolean(SKU_PREMIUM, false)) && !(pref.getBoolean(SKU_PREMIUN_NO_ADS, false))) {

                        switchState(Mode.APNEA_MODE);
                        askBuy();
                    } else {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        switchState(Mode.CUSTOME_MODE);
                        saveState();
                    }
                }
                else
                {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    switchState(Mode.CUSTOME_MODE);
                    saveState();
                }

            }
        });


        //PRANA Seek Bar
        pranaSeekBar=(SeekBar)findViewById(R.id.pranaSeekBar);
        pranaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to exhale = progress + 18, and the other phases are exhale − 17;
                // for example, progress 0 gives exhale 18 and 1 for the rest, and progress 5 gives
                // 23 and 6.
                pranaExhale  = progress+18;
                pranaHold     = pranaExhale -17;
                pranaInhale =  pranaExhale -17;
                pranaLastHold  = pranaExhale -17;
                updatePranaLabels();
                saveState();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        //PRANA minus
        pranaHoldTextView=(TextView)findViewById(R.id.pranaHoldTextView);
        pranaInhaleTextView=(TextView)findViewById(R.id.pranaInhaleTextView);
        pranaExhaleTextView=(TextView)findViewById(R.id.pranaExhaleTextView);
        pranaLastHoldTextView=(TextView)findViewById(R.id.pranaLastHoldTextView);
        pranaMinusButton=(Button)findViewById(R.id.pranaMinusButton);
        pranaMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exhale may not drop below 18, because that would need a negative seek-bar
                // position.
                if(pranaExhale -1 >=18) {
                    pranaHold     = pranaHold-1;
                    pranaExhale   = pranaExhale -1;
                    pranaInhale =  pranaInhale - 1;
                    pranaLastHold  = pranaLastHold -1;
                    updatePranaLabels();
                    saveState();
                    // Moving the bar fires onProgressChanged, which recomputes the same four
                    // values from exhale and saves again, so the bar and the fields stay in step.
                    pranaSeekBar.setProgress(pranaExhale-18);
                }
            }
        });

        //PRANA plus
        pranaPlusButton=(Button)findViewById(R.id.pranaPlusButton);
        pranaPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows the step only if the new seek-bar position, exhale − 18 + 1, still fits
                // within the bar's maximum.
                if(pranaExhale -18 +1 <= (pranaSeekBar.getMax())) {
                    pranaHold    = pranaHold+1;
                    pranaInhale  = pranaInhale + 1;
                    pranaExhale  = pranaExhale +1;
                    pranaLastHold= pranaLastHold +1;
                    updatePranaLabels();
                    saveState();
                    pranaSeekBar.setProgress(pranaExhale-18);
                }
            }
        });


        //APNEA SeekBar
        apneaSeekBar=(SeekBar)findViewById(R.id.apneaSeekBar);
        apneaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One position p sets inhale p, exhale 2p and hold 4p; for example, p = 3 gives 3,
                // 6 and 12.
                apneaInhale = progress;
                apneaHold= (progress*4);
                apneaExhale=(progress*2);
                updateApneaLabels();
                saveState();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //APNEA minus
        apneaMinusButton=(Button)findViewById(R.id.apneaMinusButton);
        apneaMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Inhale may not go below 0; exhale and hold step by 2 and 4 so the 1 : 2 : 4
                // ratio holds.
                if(apneaInhale-1 >=0) {
                    apneaInhale = apneaInhale-1;
                    apneaExhale=  apneaExhale-2;
                    apneaHold   = apneaHold-4;
                    updateApneaLabels();
                    saveState();
                    // setProgress fires onProgressChanged, which derives the same three values
                    // from the new inhale and saves once more.
                    apneaSeekBar.setProgress(apneaInhale);
                }
            }
        });

        //APNEA Plus
        apneaPlusButton=(Button)findViewById(R.id.apneaPlusButton);
        apneaPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the seek bar's maximum so the stored inhale always matches a position
                // the bar can show.
                if(apneaInhale +1 <= (apneaSeekBar.getMax())) {
                    apneaHold    = apneaHold  +4;
                    apneaExhale  = apneaExhale+2;
                    apneaInhale = apneaInhale + 1;
                    updateApneaLabels();
                    saveState();
                    apneaSeekBar.setProgress(apneaInhale);
                }
            }
        });


        //CUSTOM
        inhaleTextEdit = (EditText) findViewById(R.id.inhaleTextEdit);
        inhaleTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // matches("") is true only for an empty field, which is stored as 0 rather than
                // passed to parseInt.
                if(   (editable.toString()).matches("")){
                    customInhale=0;
                }
                else
                {
                    // The parsed value is saved on every keystroke, together with the mode and
                    // every other duration.
                    customInhale=Integer.parseInt(editable.toString());
                }

                saveState();
            }
        });

        holdTextEdit=(EditText)findViewById(R.id.holdTextEdit);
        holdTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the inhale field: empty text becomes 0, otherwise the number typed.
                if(    (editable.toString()).matches(""))
                {
                    customHold=0;
                }
                else
                {
                    customHold=Integer.parseInt(editable.toString());
                }
                saveState();
            }
        });

        exhaleTextEdit=(EditText)findViewById(R.id.exhaleTextEdit);
        exhaleTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( (editable.toString()).matches(""))
                {
                    customExhale=0;
                }
                else
                {
                    customExhale=Integer.parseInt(editable.toString());
                }


                saveState();
            }
        });

        lastHoldTextEdit=(EditText)findViewById(R.id.lastHoldTextEdit);
        lastHoldTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if( (editable.toString()).matches(""))
                {
                    customLastHold=0;
                }
                else
                {
                    customLastHold=Integer.parseInt(editable.toString());
                }

                saveState();
            }
        });


        dimSwitch=(Switch)findViewById(R.id.dimSwitch);
        dimSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Each toggle writes its own boolean under a key taken from string
                        // resources; initSavedState reads the same keys with a default of false.
                        pref.edit().putBoolean(getString(R.string.is_dim_screen), isChecked).apply();
                    }
                });
        dimSwitch.setText(getString(R.string.AppPrefLabelKEY11));



        voiceSwitch=(Switch)findViewById(R.id.voiceSwitch);
        voiceSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        pref.edit().putBoolean(getString(R.string.is_voice), isChecked).apply();
                    }
                });
        voiceSwitch.setText(getString(R.string.AppPrefLabelKEY21));


        vibrateSwitch=(Switch)findViewById(R.id.vibrateSwitch);
        vibrateSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        pref.edit().putBoolean(getString(R.string.is_vibrate), isChecked).apply();
                    }
                });
        vibrateSwitch.setText(getString(R.string.AppPrefLabelKEY41));


        reminderSwitch=(Switch)findViewById(R.id.reminderSwitch);
        reminderSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        pref.edit().putBoolean(getString(R.string.is_reminder), isChecked).apply();
                    }
                });
        reminderSwitch.setText(getString(R.string.AppPrefLabelKEY51));

        Button feedbackButton=(Button)findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Builds a plain-text send intent with the app's name in square brackets as the
                // subject, so any app that handles ACTION_SEND can show up in the chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "["+ getApplicationName(view.getContext())+"]");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hey ");

                try {
                    // The settings screen is closed once the chooser starts, so the user does not
                    // come back to it afterwards.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    finish();
                } catch (android.content.ActivityNotFoundException ex) {
                    // Shown if no activity can handle the chooser intent; the screen stays open in
                    // that case.
                    Toast.makeText(SettingsActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }


            }
        });
        feedbackButton.setText(getString(R.string.helpLabelKEY03));



        timeTextView=(TextView)findViewById(R.id.timeTextView);
        cyclesTextView=(TextView)findViewById(R.id.cyclesTextView);
        indexTextView=(TextView)findViewById(R.id.indexTextView);

        Button resetButton=(Button)findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the same values updateStatsLabels uses as defaults (0 cycles, 0 time,
                // index 1.0), then redraws the labels so the reset shows at once.
                pref.edit().putLong(getString(R.string.total_cycles), 0).apply();
                pref.edit().putLong(getString(R.string.total_time), 0).apply();
                pref.edit().putFloat(getString(R.string.performance_index), 1.0f).apply();
                updateStatsLabels();
            }
        });
        resetButton.setText(getString(R.string.StatisticsLabelKey03));



        final Button purchasePremiumButton=(Button)findViewById(R.id.purchasePremiumButton);
        purchasePremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Starts a purchase only if the billing service is already connected; otherwise
               // purchaseItem returns without feedback.
               purchaseItem(SKU_PREMIUM);
            }
        });

        final Button purchaseNoadsButton=(Button)findViewById(R.id.purchaseNoadsButton);
        purchaseNoadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem(SKU_PREMIUN_NO_ADS);
            }
        });



        //go to instraction activity
        Button instructionButton=(Button)findViewById(R.id.instructionButton);
        instructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent helpIntent=new Intent(SettingsActivity.this, HelpActivity.class);
                startActivity(helpIntent);
            }
        });
        instructionButton.setText(getString(R.string.helpLabelKEY01));

        //go to faq activity
        Button faqButton=(Button)findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent faqIntent=new Intent(SettingsActivity.this, FAQActivity.class);
                startActivity(faqIntent);
            }
        });
        faqButton.setText(getString(R.string.helpLabelKEY02));


       Button rateButton=(Button)findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The market scheme opens the store app's page for this package; the flags keep
                // that page out of this task's history and let it open in a task of its own.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (  ActivityNotFoundException e) {
                    // With no store app installed, the same listing is opened by web URL in
                    // whatever handles ACTION_VIEW for it.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        rateButton.setText(getString(R.string.helpLabelKEY04));


        //go to CheckActivity
        Button checkButton=(Button)findViewById(R.id.checkButton);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the check screen and closes this one.
                Intent checkIntent=new Intent(SettingsActivity.this, CheckActivity.class);
                startActivity(checkIntent);
                finish();
            }
        });
        checkButton.setText(getString(R.string.StatisticsLabelKey05));


        // Must come after every listener is wired and every view is found, because it sets switch
        // states, seek-bar positions and text-field contents and those fire the listeners.
        initSavedState();


        //localization
        TextView settingsHeaderTextView = (TextView)findViewById(R.id.settingsHeaderTextView);
        settingsHeaderTextView.setText(getString(R.string.TrainingsSettingsKEY));

        TextView prefHeaderTextView = (TextView)findViewById(R.id.prefHeaderTextView);
        prefHeaderTextView.setText(getString(R.string.AppPreferencesKEY));

        TextView helpHeaderTextView = (TextView)findViewById(R.id.helpHeaderTextView);
        helpHeaderTextView.setText(getString(R.string.HelpKEY));

        TextView dimSwitchTextView = (TextView)findViewById(R.id.dimTextView);
        dimSwitchTextView.setText(getString(R.string.AppPrefLabelKEY12));

        TextView inhaleTextView = (TextView)findViewById(R.id.inhaleTextView);
        inhaleTextView.setText(getString(R.string.LabelInhale));

        TextView holdTextView = (TextView)findViewById(R.id.holdTextView);
        holdTextView.setText(getString(R.string.LabelHold));

        TextView exhaleTextView = (TextView)findViewById(R.id.exhaleTextView);
        exhaleTextView.setText(getString(R.string.LabelExhale));

        TextView inhaleTextView2 = (TextView)findViewById(R.id.inhaleTextView2);
        inhaleTextView2.setText(getString(R.string.LabelInhale));

        TextView holdTextView2= (TextView)findViewById(R.id.holdTextView2);
        holdTextView2.setText(getString(R.string.LabelHold));


        TextView exhaleTextView2= (TextView)findViewById(R.id.exhaleTextView2);
        exhaleTextView2.setText(getString(R.string.LabelExhale));

        TextView holdTextView3= (TextView)findViewById(R.id.holdTextView3);
        holdTextView3.setText(getString(R.string.LabelHold));

        TextView vibrateTextView= (TextView)findViewById(R.id.vibrateTextView);
        vibrateTextView.setText(getString(R.string.AppPrefLabelKEY42));

        TextView reminderTextView= (TextView)findViewById(R.id.reminderTextView);
        reminderTextView.setText(getString(R.string.AppPrefLabelKEY52));

        TextView sessionTextView= (TextView)findViewById(R.id.sessionTextView);
        sessionTextView.setText(getString(R.string.StatisticsLabelKey01));

        TextView totalCyclesTextView= (TextView)findViewById(R.id.totalCyclesTextView);
        totalCyclesTextView.setText(getString(R.string.StatisticsLabelKey02));


        TextView performanceTextView= (TextView)findViewById(R.id.performanceTextView);
        performanceTextView.setText(getString(R.string.StatisticsLabelKey04));




        // Binding or hiding the purchase rows happens last, once the layout is complete.
        initPurchase();



    }


    @Override
        public void onDestroy() {
            super.onDestroy();
            // The service is unbound only while a connection is held, because mService is non-null
            // only between onServiceConnected and onServiceDisconnected.
            if (mService != null) {
                unbindService(mServiceConn);
            }
        }



    private void initSavedState() {
        // A missing key reads as 0 (apnea); 1 means pranayama and any other value means custom.
        // switchState runs first so currentMode is set before any listener calls saveState.
        int mode=pref.getInt( getString(R.string.training_mode),0);
        switch (mode)
        {
            case 0:switchState(Mode.APNEA_MODE); break;
            case 1:switchState(Mode.PRANAYAMA_MODE); break;
            default:switchState(Mode.CUSTOME_MODE); break;
        }

        // Each duration falls back to a default from integer resources when it has never been
        // saved.
        apneaInhale=pref.getInt( getString(R.string.apnea_inhale),getResources().getInteger(R.integer.apnea_inhale));
        apneaExhale=pref.getInt( getString(R.string.apnea_exhale),getResources().getInteger(R.integer.apnea_exhale));
        apneaHold=pref.getInt( getString(R.string.apnea_hold),getResources().getInteger(R.integer.apnea_hold));

        pranaInhale=pref.getInt( getString(R.string.prana_inhale),getResources().getInteger(R.integer.prana_inhale));
        pranaExhale=pref.getInt( getString(R.string.prana_exhale),getResources().getInteger(R.integer.prana_exhale));
        pranaHold=pref.getInt( getString(R.string.prana_hold),getResources().getInteger(R.integer.prana_hold));
        pranaLastHold =pref.getInt( getString(R.string.prana_last_hold),getResources().getInteger(R.integer.prana_last_hold));

        customHold=pref.getInt(getString(R.string.custom_hold),getResources().getInteger(R.integer.custom_hold));
        customInhale=pref.getInt(getString(R.string.custom_inhale),getResources().getInteger(R.integer.custom_inhale));
        customExhale=pref.getInt(getString(R.string.custom_exhale),getResources().getInteger(R.integer.custom_exhale));
        customLastHold=pref.getInt(getString(R.string.custom_last_hold),getResources().getInteger(R.integer.custom_last_hold));

        // All eleven fields are loaded before these calls because changing a seek bar's position
        // fires its listener, which recomputes that mode's durations from the position and saves
        // every field.
        apneaSeekBar.setProgress(apneaInhale);
        pranaSeekBar.setProgress(pranaExhale-18);

        updateApneaLabels();
        updatePranaLabels();
        // Setting the text fires each field's TextWatcher, which parses the number back and saves;
        // the fields and the stored values therefore match afterwards.
        updateCustomLabels();


        // Setting a switch fires its listener, which writes the same value back to the
        // preferences.
        dimSwitch.setChecked(pref.getBoolean(getString(R.string.is_dim_screen),false));
        voiceSwitch.setChecked(pref.getBoolean(getString(R.string.is_voice),false));
        vibrateSwitch.setChecked(pref.getBoolean(getString(R.string.is_vibrate),false));
        reminderSwitch.setChecked(pref.getBoolean(getString(R.string.is_reminder),false));


        updateStatsLabels();

    }



    private void switchState(Mode mode) {

        // Stores the mode, then checks the matching radio button and enables only that mode's
        // controls so the other two modes cannot be edited.
        currentMode =mode;

        switch (mode)
        {
            case APNEA_MODE:
                // Radio buttons are checked and unchecked one by one, so exactly one of the three
                // shows as selected.
                apneaRadioButton.setChecked(true); pranaRadioButton.setChecked(false); customRadioButton.setChecked(false);
                pranaPlusButton.setEnabled(false);pranaMinusButton.setEnabled(false);pranaSeekBar.setEnabled(false);
                inhaleTextEdit.setEnabled(false);holdTextEdit.setEnabled(false);exhaleTextEdit.setEnabled(false);lastHoldTextEdit.setEnabled(false);
                apneaPlusButton.setEnabled(true);apneaMinusButton.setEnabled(true); apneaSeekBar.setEnabled(true);
                break;
            case PRANAYAMA_MODE:
                pranaRadioButton.setChecked(true); apneaRadioButton.setChecked(false); customRadioButton.setChecked(false);
                apneaSeekBar.setEnabled(false); apneaMinusButton.setEnabled(false);apneaPlusButton.setEnabled(false);
                inhaleTextEdit.setEnabled(false);  holdTextEdit.setEnabled(false); exhaleTextEdit.setEnabled(false);lastHoldTextEdit.setEnabled(false);
                pranaPlusButton.setEnabled(true);pranaMinusButton.setEnabled(true);  pranaSeekBar.setEnabled(true);
                break;
            case CUSTOME_MODE:
                customRadioButton.setChecked(true);apneaRadioButton.setChecked(false);pranaRadioButton.setChecked(false);
                apneaSeekBar.setEnabled(false); apneaMinusButton.setEnabled(false);apneaPlusButton.setEnabled(false);
                inhaleTextEdit.setEnabled(true);holdTextEdit.setEnabled(true);exhaleTextEdit.setEnabled(true);lastHoldTextEdit.setEnabled(true);
                pranaPlusButton.setEnabled(false);pranaMinusButton.setEnabled(false);pranaSeekBar.setEnabled(false);
                break;
        }

    }


    private void saveState()
    {

        // Saves the mode as 0, 1 or 2, the numbers initSavedState decodes; default covers custom.
        switch (currentMode)
        {
            case APNEA_MODE: pref.edit().putInt(getString(R.string.training_mode),0).apply();  break;
            case PRANAYAMA_MODE: pref.edit().putInt(getString(R.string.training_mode),1).apply(); break;
            default:  pref.edit().putInt(getString(R.string.training_mode),2).apply(); break;
        }


        // Every call rewrites all durations, each through its own editor and apply, which updates
        // the in-memory preferences at once and writes them to disk in the background.
        pref.edit().putInt(getString(R.string.apnea_hold),apneaHold).apply();
        pref.edit().putInt(getString(R.string.apnea_exhale),apneaExhale).apply();
        pref.edit().putInt(getString(R.string.apnea_inhale),apneaInhale).apply();

        pref.edit().putInt(getString(R.string.prana_inhale),  pranaInhale).apply();
        pref.edit().putInt(getString(R.string.prana_hold),pranaHold).apply();
        pref.edit().putInt(getString(R.string.prana_exhale),  pranaExhale).apply();
        pref.edit().putInt(getString(R.string.prana_last_hold), pranaLastHold).apply();

        pref.edit().putInt(getString(R.string.custom_inhale),customInhale).apply();
        pref.edit().putInt(getString(R.string.custom_hold),customHold).apply();
        pref.edit().putInt(getString(R.string.custom_exhale),customExhale).apply();
        pref.edit().putInt(getString(R.string.custom_last_hold),customLastHold).apply();


    }


    /**
     * Labels are refreshed from the fields, so the fields must be updated before these calls.
     */
    private void updateApneaLabels() {
        apneaInhaleTextView.setText(Integer.toString(apneaInhale));
        apneaExhaleTextView.setText(Integer.toString(apneaExhale));
        apneaHoldTextView.setText(Integer.toString(apneaHold));
    }

    private void updatePranaLabels() {
        pranaHoldTextView.setText(Integer.toString(pranaHold));
        pranaInhaleTextView.setText(Integer.toString(pranaInhale));
        pranaExhaleTextView.setText(Integer.toString(pranaExhale));
        pranaLastHoldTextView.setText(Integer.toString(pranaLastHold));
    }


    private void updateCustomLabels()
    {
        // Writing text here fires the TextWatchers, which feed each value back through parseInt
        // and saveState.
        inhaleTextEdit.setText(Integer.toString(customInhale));
        exhaleTextEdit.setText(Integer.toString(customExhale));
        holdTextEdit.setText(Integer.toString(customHold));
        lastHoldTextEdit.setText(Integer.toString(customLastHold));
    }

    /**
     * Used for the feedback mail's subject line.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was not given as a resource, so the raw label text is
        // used instead of a localized string.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }


    private void updateStatsLabels()
    {
         long totalTime=pref.getLong(getString(R.string.total_time),0);
         long totalCycles=pref.getLong(getString(R.string.total_cycles),0);
         float performanceIndex= pref.getFloat(getString(R.string.performance_index),1.0f);

        // Splits the stored total time into parts; only the first three are shown.
        int timeVals[]=TrainingTask.splitToComponentTimes(totalTime);

        // Parts are joined with colons and not zero-padded, so 1, 5 and 3 show as 1:5:3.
        timeTextView.setText(  String.format("%d:%d:%d",timeVals[0],timeVals[1],timeVals[2]));
        cyclesTextView.setText( String.format("%d", totalCycles));
        // Two decimal places in the default locale, so the decimal separator follows the device's
        // language.
        indexTextView.setText(  String.format("%.2f",performanceIndex));

    }


    private void initPurchase()
    {
        // Only the lite build talks to the billing service; the connection is set up
        // asynchronously through mServiceConn.
        if(APP_IS_LITE) {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the intent explicit, which bindService requires from
            // Android 5.0 on.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Hides the purchase header and both purchase rows when nothing needs to be bought.
            TableRow premiumTableRow=(TableRow)findViewById(R.id.premiumTableRow);
            premiumTableRow.setVisibility(View.GONE);

            TableRow adsTableRow=(TableRow)findViewById(R.id.adsTableRow);
            adsTableRow.setVisibility(View.GONE);

            TableRow headerTableRow=(TableRow)findViewById(R.id.headerTableRow);
            headerTableRow.setVisibility(View.GONE);

        }

    }


    private void purchaseItem(String type) {

        // billing service not bound (yet)
        if (mService == null) {
            return;
        }

        Bundle buyIntentBundle = null;
        PendingIntent pendingIntent=null;
        try {

            // Asks billing API version 3 for an in-app ("inapp") purchase intent for this package
            // and product id; the last argument is the developer payload sent along with the
            // purchase.
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(), type, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            // The returned bundle holds a PendingIntent under BUY_INTENT that opens the store's
            // purchase flow.
            pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                // Request code 1001 is the one onActivityResult checks, so the two must stay the
                // same.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results from purchaseItem's request code.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    // On success, the purchase JSON holds the bought product's id under productId.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    // Saving true under the product id unlocks pranayama and custom modes in the
                    // radio-button handlers, because those keys equal SKU_PREMIUM and
                    // SKU_PREMIUN_NO_ADS.
                    pref.edit().putBoolean(sku,true).apply();

                }
                catch (JSONException e)
                {
                    // Only a JSON parse failure is reported to the user; a cancelled or failed
                    // purchase returns without any message.
                    alert("Failed to parse purchase data.");
                }
            }
        }


    }


    private void alert(String message) {
        AlertDialog.Builder bld;

        // Uses the material alert theme on API 21 and up and the default dialog theme below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bld = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else{
            bld = new AlertDialog.Builder(this);
        }


        bld.setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }




    /**
     * Shown by a lite user without a purchase flag who tries a locked mode; OK starts a purchase
     * and Cancel simply closes the dialog.
     */
    private void askBuy() {
        AlertDialog.Builder bld;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bld = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else{
            bld = new AlertDialog.Builder(this);
        }


        bld.setTitle("In-App Purchase")
                .setMessage("To unlock all features, you need to upgrade your app, would you like to proceed?")
                .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                          // Buying the no-ads product is enough to unlock the modes, because the
                          // radio handlers accept either purchase flag.
                          purchaseItem(SKU_PREMIUN_NO_ADS);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }




}
