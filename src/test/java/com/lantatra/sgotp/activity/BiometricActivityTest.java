/*
 * Robolectric tests of BiometricActivity's result codes. The prompt's outcome is driven through
 * ShadowBiometricPrompt. The main looper is then idled so the callbacks, which run on the main
 * executor, can set the result. The passcode path uses ScreenTest's child and back helpers to open
 * the PasscodeActivity the screen asked for and to hand its result back.
 */
package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

public class BiometricActivityTest extends ScreenTest {

    private static ActivityController<BiometricActivity> open(boolean passcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BiometricActivity.class).putExtra("passcode", passcode);
        // setup runs create, start and resume, so the prompt is already showing when this returns.
        return Robolectric.buildActivity(BiometricActivity.class, intent).setup();
    }

    /** Presses the prompt's negative button, which the shadow does not offer. */
    private static void pressNegative() {
        // Reads the platform prompt's private fields by name, so a platform with other field names
        // breaks this helper.
        Object info = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(info, "listener");
        // The listener is called directly on the test thread, so no looper idling is needed before
        // the result is checked.
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void successGivesOneAndAnErrorGivesZero() {
        BiometricActivity activity = open(false).get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The success callback is posted to the main executor; without idling, the activity would
        // not have finished yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());

        activity = open(false).get();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void negativeButtonCancelsOrOffersThePasscode() {
        BiometricActivity activity = open(false).get();
        pressNegative();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());

        // Stores a passcode in the form the passcode screen saves, so its check has something to
        // compare; the entry typed below passes it.
        prefs().edit().putString("SGOTP_PASSCODE", "MTIzNA==").commit();
        ActivityController<BiometricActivity> controller = open(true);
        pressNegative();
        PasscodeActivity passcode = child(controller, PasscodeActivity.class).get();
        // 2 is the check action that the negative button sets.
        assertEquals(2, passcode.getIntent().getIntExtra("action", 0));
        type(passcode, "passcode1", "1234");
        back(controller, passcode);
        assertTrue(controller.get().isFinishing());
        // The passcode screen's 1 comes back unchanged as this screen's result.
        assertEquals(1, shadowOf(controller.get()).getResultCode());
    }
}
