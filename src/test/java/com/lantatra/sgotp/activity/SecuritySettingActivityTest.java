/*
 * Robolectric tests of SecuritySettingActivity's passcode-lock and fingerprint switches. Turning a
 * switch off, and setting up a passcode, is confirmed through a child screen, PasscodeActivity or
 * BiometricActivity, which ScreenTest's child and back helpers open and return from. The tests
 * also show that the screen asks for confirmation on resume when the lock or fingerprint is
 * already on, and again after a cancelled check. Switch states are checked both on the views and
 * in the SGOTP_INFO preferences.
 */
package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.Switch;

import com.lantatra.secureguardotp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

public class SecuritySettingActivityTest extends ScreenTest {

    private static Switch lock(ActivityController<SecuritySettingActivity> controller) {
        return controller.get().findViewById(R.id.lockpassword_switch);
    }

    private static Switch touchid(ActivityController<SecuritySettingActivity> controller) {
        return controller.get().findViewById(R.id.touchid_switch);
    }

    private static void biometricsAvailable(boolean available) {
        // Sets what the shadowed BiometricManager answers for canAuthenticate, which the screen
        // consults before letting the fingerprint switch turn on.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(available);
    }

    @Test
    public void lockOnCreatesAPasscodeAndLockOffChecksItFirst() {
        ActivityController<SecuritySettingActivity> controller = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // With neither switch stored as on, opening the screen asks for nothing.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        lock(controller).performClick();
        // The lock turns on right away, before any passcode exists.
        assertEquals("true", prefs().getString("SGOTP_IS_PC", ""));
        assertEquals("암호생성", text(controller.get(), R.id.btn_changepassword));

        controller.get().findViewById(R.id.btn_changepassword).performClick();
        PasscodeActivity passcode = child(controller, PasscodeActivity.class).get();
        // 4 is the create action.
        assertEquals(4, passcode.getIntent().getIntExtra("action", 0));
        type(passcode, "newpasscode1", "1234");
        type(passcode, "passcode2", "1234");
        back(controller, passcode);
        assertTrue(lock(controller).isChecked());
        // The button label changes once a passcode is stored.
        assertEquals("암호변경", text(controller.get(), R.id.btn_changepassword));

        // Turning the lock off asks for the new passcode; backing out of that check keeps the lock.
        lock(controller).performClick();
        passcode = child(controller, PasscodeActivity.class).get();
        assertEquals(2, passcode.getIntent().getIntExtra("action", 0));
        // Backing out returns a result other than 1, so the lock stays on.
        passcode.onBackPressed();
        back(controller, passcode);
        assertEquals("true", prefs().getString("SGOTP_IS_PC", ""));

        // Reopened, it asks for the passcode on resume; the lock goes off once the check passes.
        controller = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // This is the check asked for on resume, and it must pass before the switch is used.
        passcode = child(controller, PasscodeActivity.class).get();
        type(passcode, "passcode1", "1234");
        back(controller, passcode);
        lock(controller).performClick();
        passcode = child(controller, PasscodeActivity.class).get();
        type(passcode, "passcode1", "1234");
        back(controller, passcode);
        assertFalse(lock(controller).isChecked());
        // Only a passing check writes "false".
        assertEquals("false", prefs().getString("SGOTP_IS_PC", ""));
    }

    @Test
    public void fingerprintTurnsOnOnlyWhereBiometricsAreAvailable() {
        biometricsAvailable(false);
        ActivityController<SecuritySettingActivity> controller = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        touchid(controller).performClick();
        // Without biometrics the switch does not stay on, and a dialog is shown instead.
        assertFalse(touchid(controller).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        biometricsAvailable(true);
        touchid(controller).performClick();
        assertTrue(touchid(controller).isChecked());
        // Stored as the string "true", which SgotpProperties parses.
        assertEquals("true", prefs().getString("SGOTP_IS_FP", ""));
    }

    @Test
    public void fingerprintOffIsConfirmedByFingerprint() {
        biometricsAvailable(true);
        prefs().edit().putString("SGOTP_IS_FP", "true").commit();
        ActivityController<SecuritySettingActivity> controller = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // The fingerprint is already on, so resume asks for it first.
        BiometricActivity biometric = child(controller, BiometricActivity.class).get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        assertTrue(touchid(controller).isChecked());

        touchid(controller).performClick();
        biometric = child(controller, BiometricActivity.class).get();
        // An error returns 0, so both the switch and the stored value stay on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        assertTrue(touchid(controller).isChecked());
        assertEquals("true", prefs().getString("SGOTP_IS_FP", ""));

        // The cancel asked again on resume; this time the fingerprint turns it off.
        biometric = child(controller, BiometricActivity.class).get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        touchid(controller).performClick();
        biometric = child(controller, BiometricActivity.class).get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        // Once past the resume check, a passing fingerprint turns the switch off and stores
        // "false".
        assertFalse(touchid(controller).isChecked());
        assertEquals("false", prefs().getString("SGOTP_IS_FP", ""));
    }
}
