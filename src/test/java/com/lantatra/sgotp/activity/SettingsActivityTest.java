/*
 * Robolectric tests that drive SettingsActivity through its views and check the shared preferences
 * it writes and the activities it starts. The event switch decides whether leaving goes to the
 * time-based or the event-based OTP screen.
 */
package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.lantatra.secureguardotp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsActivityTest extends ScreenTest {

    @Test
    public void switchesAreStoredAndShownAgain() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // setupActivity runs creation through resume, so the custom action bar view must already
        // be installed by then.
        assertNotNull(activity.getSupportActionBar().getCustomView());
        ((Switch) activity.findViewById(R.id.SimpleSwitch)).performClick();
        ((Switch) activity.findViewById(R.id.CaplockSwitch)).performClick();
        // Values are stored as strings, not booleans, and the "" default makes a missing key fail
        // the check.
        assertEquals("true", prefs().getString("SGOTP_IS_OTP_SIMPLIFIED", ""));
        assertEquals("true", prefs().getString("SGOTP_IS_CAPLOCK", ""));

        // A fresh instance carries no view state from the first one, so checked switches here can
        // only come from the stored preferences.
        activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((Switch) activity.findViewById(R.id.SimpleSwitch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.CaplockSwitch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.EventOTPSwitch)).isChecked());
    }

    @Test
    public void securityButtonOpensSecuritySettings() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.findViewById(R.id.btn_setsecurity).performClick();
        // The shadow records started intents instead of launching them, and each call takes the
        // next one from that record.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecuritySettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backAndUpReturnToTheOtpScreenOfTheMode() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TOTP_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("false", next.getStringExtra("isstart"));

        ((Switch) activity.findViewById(R.id.EventOTPSwitch)).performClick();
        // A fake menu item with the home id stands in for the up arrow; with the event switch now
        // on, the target becomes the HOTP screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOTP_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", prefs().getString("SGOTP_IS_OTP_EVENT", ""));
    }
}
