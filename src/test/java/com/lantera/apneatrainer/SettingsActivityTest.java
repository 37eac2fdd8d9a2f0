/*
 * Exercises SettingsActivity on top of an installed app, because the launch in @Before writes the
 * default preferences that each test reads. Covered are the purchase gate on paid modes, the apnea
 * and pranayama tables, custom field parsing, switches, statistics reset and the screens opened
 * from buttons. The last tests run a purchase through a stub billing service bound in place of the
 * store, and an unreadable purchase result.
 */
package com.lantera.apneatrainer;

import static com.lantera.apneatrainer.TestHelpers.clickStarts;
import static com.lantera.apneatrainer.TestHelpers.idle;
import static com.lantera.apneatrainer.TestHelpers.pref;
import static com.lantera.apneatrainer.TestHelpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void installApp() {
        // Without this launch, the getInt lookups below would return their -1 fallbacks instead of
        // defaults.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Each call builds a new instance, so reopening checks that state is reloaded from
     * preferences.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void paidModesNeedPurchase() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.pranaRadioButton).performClick();
        // Without a purchase, tapping pranayama puts the check back on apnea and asks to buy
        // instead.
        assertTrue(((RadioButton) settings.findViewById(R.id.apneaRadioButton)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.pranaRadioButton)).isChecked());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("In-App Purchase", shadowOf(ask).getTitle().toString());
        // Confirming with no billing service bound buys nothing and leaves mode 0 in place.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(pref().getBoolean(SettingsActivity.SKU_PREMIUN_NO_ADS, false));
        assertEquals(0, pref().getInt("training_mode", -1));

        pref().edit().putBoolean(SettingsActivity.SKU_PREMIUM, true).commit();
        settings.findViewById(R.id.customRadioButton).performClick();
        // With the premium flag set, custom is saved as mode 2, and only the custom fields stay
        // enabled while the other tables' controls are disabled.
        assertEquals(2, pref().getInt("training_mode", -1));
        assertTrue(settings.findViewById(R.id.inhaleTextEdit).isEnabled());
        assertFalse(settings.findViewById(R.id.apneaSeekBar).isEnabled());
        assertFalse(settings.findViewById(R.id.pranaPlusButton).isEnabled());

        assertTrue(((RadioButton) open().findViewById(R.id.customRadioButton)).isChecked());
    }

    @Test
    public void apneaTableKeepsOneFourTwo() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.apneaPlusButton).performClick();
        // Apnea keeps a 1:4:2 ratio with inhale as the step: plus from 1 gives 2, 8, 4, and every
        // change is saved at once.
        assertEquals(Arrays.asList("2", "8", "4"), apneaLabels(settings));
        assertEquals(8, pref().getInt("apnea_hold", -1));

        ((SeekBar) settings.findViewById(R.id.apneaSeekBar)).setProgress(5);
        // The seek bar's progress equals the inhale value: 5 gives 5, 20, 10, and minus then gives
        // 4, 16, 8.
        assertEquals(Arrays.asList("5", "20", "10"), apneaLabels(settings));
        settings.findViewById(R.id.apneaMinusButton).performClick();
        assertEquals(Arrays.asList("4", "16", "8"), apneaLabels(settings));
        assertEquals(Arrays.asList(4, 16, 8), Arrays.asList(pref().getInt("apnea_inhale", -1),
                pref().getInt("apnea_hold", -1), pref().getInt("apnea_exhale", -1)));
    }

    @Test
    public void pranayamaTableMovesFourValuesTogether() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.pranaPlusButton).performClick();
        // Pranayama moves all four values by one together, from 17, 17, 34, 17 to 18, 18, 35, 18,
        // with exhale kept 17 above the others.
        assertEquals(Arrays.asList("18", "18", "35", "18"), pranaLabels(settings));

        ((SeekBar) settings.findViewById(R.id.pranaSeekBar)).setProgress(30);
        // Here the labels read progress plus one (30 gives 31), with exhale at 31 + 17 = 48.
        assertEquals(Arrays.asList("31", "31", "48", "31"), pranaLabels(settings));
        settings.findViewById(R.id.pranaMinusButton).performClick();
        assertEquals(Arrays.asList("30", "30", "47", "30"), pranaLabels(settings));
        assertEquals(47, pref().getInt("prana_exhale", -1));
        assertEquals(30, pref().getInt("prana_last_hold", -1));

        ((SeekBar) settings.findViewById(R.id.pranaSeekBar)).setProgress(0);
        // At progress 0, minus leaves 1, 1, 18, 1, so 1 is the lower limit.
        settings.findViewById(R.id.pranaMinusButton).performClick();
        assertEquals(Arrays.asList("1", "1", "18", "1"), pranaLabels(settings));
    }

    @Test
    public void customFieldTakesSecondsAndEmptyCountsZero() {
        SettingsActivity settings = open();
        EditText exhale = settings.findViewById(R.id.exhaleTextEdit);
        exhale.setText("12");
        // Each text change is saved immediately, with no separate save step.
        assertEquals(12, pref().getInt("custom_exhale", -1));
        exhale.setText("");
        // An empty field is stored as 0 rather than left at its old value.
        assertEquals(0, pref().getInt("custom_exhale", -1));
    }

    @Test
    public void switchesAreSavedAndShownAgain() {
        SettingsActivity settings = open();
        int[] switches = {R.id.dimSwitch, R.id.voiceSwitch, R.id.vibrateSwitch, R.id.reminderSwitch};
        // Every switch starts off after install, so a single click turns each one on.
        for (int id : switches) {
            settings.findViewById(id).performClick();
        }
        for (String key : new String[]{"is_dim_screen", "is_voice", "is_vibrate", "is_reminder"}) {
            assertTrue(key, pref().getBoolean(key, false));
        }
        SettingsActivity reopened = open();
        for (int id : switches) {
            assertTrue(((Switch) reopened.findViewById(id)).isChecked());
        }
    }

    @Test
    public void statisticsShowTotalsAndReset() {
        // 3725 s is 1 h 2 min 5 s, shown as 1:2:5; the index is shown with two decimals.
        pref().edit().putLong("total_time", 3725).putLong("total_cycles", 42).putFloat("performance_index", 1.5f).commit();
        SettingsActivity settings = open();
        assertEquals("1:2:5", text(settings, R.id.timeTextView));
        assertEquals("42", text(settings, R.id.cyclesTextView));
        assertEquals("1.50", text(settings, R.id.indexTextView));

        // Reset zeroes time and cycles and sets the index back to 1.00.
        settings.findViewById(R.id.resetButton).performClick();
        assertEquals("0:0:0", text(settings, R.id.timeTextView));
        assertEquals("0", text(settings, R.id.cyclesTextView));
        assertEquals("1.00", text(settings, R.id.indexTextView));
        assertEquals(0L, pref().getLong("total_time", -1));
    }

    @Test
    public void buttonsOpenCheckHelpFaqMailAndStore() {
        SettingsActivity settings = open();
        // clickStarts returns the intent that clicking the view started.
        Intent help = clickStarts(settings, R.id.instructionButton);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(HelpActivity.class, help).setup();
        Intent faq = clickStarts(settings, R.id.faqButton);
        assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
        Robolectric.buildActivity(FAQActivity.class, faq).setup();

        Intent rate = clickStarts(settings, R.id.rateButton);
        // Rate opens the store's details page for this package through the market scheme.
        assertEquals("market://details?id=com.lantera.apneatrainer", rate.getDataString());

        Intent mail = clickStarts(settings, R.id.feedbackButton);
        // Feedback wraps an e-mail send in a chooser, and the settings screen finishes after it;
        // the check button below does the same.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(settings.isFinishing());

        // A fresh instance is needed because the first one is already finishing.
        SettingsActivity again = open();
        assertEquals(CheckActivity.class.getName(), clickStarts(again, R.id.checkButton).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void purchaseThroughBoundStoreUnlocksModes() {
        final String[] asked = new String[1];
        // The stub stands in for the billing service: it records the SKU it is asked for and
        // returns a buy intent. It is registered before open() so that the activity's bind
        // connects to it.
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                asked[0] = sku;
                Bundle bundle = new Bundle();
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        SettingsActivity settings = open();
        // idle(0) lets the bind callback run, so the service is connected before the purchase
        // click.
        idle(0);

        settings.findViewById(R.id.purchaseNoadsButton).performClick();
        assertEquals(SettingsActivity.SKU_PREMIUN_NO_ADS, asked[0]);
        // The buy intent is launched with request code 1001, the code that onActivityResult is
        // called with below.
        assertEquals(1001, shadowOf(settings).getLastIntentSenderRequest().requestCode);

        // The activity maps this purchase data's productId to the no-ads flag, and that flag also
        // unlocks pranayama as mode 1.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"fullnoads_001\"}");
        settings.onActivityResult(1001, Activity.RESULT_OK, result);
        assertTrue(pref().getBoolean(SettingsActivity.SKU_PREMIUN_NO_ADS, false));
        settings.findViewById(R.id.pranaRadioButton).performClick();
        assertEquals(1, pref().getInt("training_mode", -1));
    }

    @Test
    public void unreadablePurchaseDataIsReported() {
        SettingsActivity settings = open();
        // Data that is not JSON shows this alert and grants no purchase.
        settings.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("Failed to parse purchase data.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(pref().getBoolean(SettingsActivity.SKU_PREMIUM, false));
    }

    private static java.util.List<String> apneaLabels(Activity settings) {
        // The view ids are used exactly as they are declared in the layout.
        return Arrays.asList(text(settings, R.id.apneaInhaleTextView), text(settings, R.id.apneaHoldTextView),
                text(settings, R.id.apneadExhaleTextView));
    }

    private static java.util.List<String> pranaLabels(Activity settings) {
        return Arrays.asList(text(settings, R.id.pranaInhaleTextView), text(settings, R.id.pranaHoldTextView),
                text(settings, R.id.pranaExhaleTextView), text(settings, R.id.pranaLastHoldTextView));
    }
}
