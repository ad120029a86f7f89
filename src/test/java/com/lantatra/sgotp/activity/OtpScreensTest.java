/*
 * End-to-end Robolectric tests of the launcher's OTP screens and their start-up locks. Each test
 * stores its switches in SGOTP_INFO before launching, because TOTP_Activity reads them in
 * onCreate. Expected OTPs come from the same SgnTOTP and SgnHOTP classes the screens call, so the
 * tests check wiring, timing and stored state, not the OTP values themselves. Child screens are
 * stepped through with ScreenTest's child, type, clickOk and back helpers.
 */
package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.lantatra.secureguardotp.R;
import com.lantatra.sgotp.utils.SgnHOTP;
import com.lantatra.sgotp.utils.SgnOtpConfig;
import com.lantatra.sgotp.utils.SgnTOTP;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class OtpScreensTest extends ScreenTest {

    /** Starts the app as the launcher does. */
    private static ActivityController<TOTP_Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry points elsewhere, so the tests really start what
        // the launcher starts.
        assertEquals(TOTP_Activity.class.getName(), intent.getComponent().getClassName());
        // The launch intent carries no isstart extra, so the start-up lock branches are taken.
        return Robolectric.buildActivity(TOTP_Activity.class, intent).setup();
    }

    /** SgnTOTP's OTP of this minute. */
    private static String thisMinutesOtp(SgnTOTP totp) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Rounds to the minute as showOTP does, so both sides compute from the same time value.
        return totp.createSgnOtp(calendar.getTimeInMillis());
    }

    /** Waits for the wall clock's next minute, which Robolectric does not move. */
    private static void waitForTheNextMinute() throws InterruptedException {
        // Sleeps until 50 ms past the next whole minute: at 30,000 ms into a minute it sleeps
        // 60,050 - 30,000 = 30,050 ms. The margin keeps the renewed OTP from being computed just
        // before the turn.
        Thread.sleep(60_050 - System.currentTimeMillis() % 60_000);
    }

    @Test
    public void launcherShowsThisMinutesOtpAndRenewsIt() throws InterruptedException {
        // Near the end of a minute, the launch and the expected value could fall in different
        // minutes, so the test waits for a fresh minute first.
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            waitForTheNextMinute();
        }
        TOTP_Activity activity = launch().get();
        String first = text(activity, R.id.otp_number);
        // 8 digits is the length when the simplified switch is off.
        assertEquals(8, first.length());
        assertEquals(thisMinutesOtp(new SgnTOTP()), first);

        waitForTheNextMinute();
        // The handler's delay runs on Robolectric's paused looper clock, so both the real wait and
        // a one-minute idle are needed for the renew task to run in the new wall-clock minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotEquals(first, text(activity, R.id.otp_number));
        assertEquals(thisMinutesOtp(new SgnTOTP()), text(activity, R.id.otp_number));
    }

    @Test
    public void simplifiedAndCaptureLockSwitchesAct() {
        prefs().edit().putString("SGOTP_IS_OTP_SIMPLIFIED", "true").putString("SGOTP_IS_CAPLOCK", "true").commit();
        TOTP_Activity activity = launch().get();
        // The simplified switch makes showOTP ask for 6 digits instead of 8.
        assertEquals(6, text(activity, R.id.otp_number).length());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void eventOtpShowsTheCounterOtpAndTheNextOne() {
        prefs().edit().putString("SGOTP_IS_OTP_EVENT", "true").commit();
        TOTP_Activity launcher = launch().get();
        // In event mode, unlock starts HOTP_Activity and finishes the launcher.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HOTP_Activity.class.getName(), next.getComponent().getClassName());

        // The started intent carries isstart "false", so the new screen skips the lock and
        // unlocks.
        HOTP_Activity activity = Robolectric.buildActivity(HOTP_Activity.class, next).setup().get();
        String mac = SgnOtpConfig.getMacAddr();
        // A fresh preferences store has no counter, so the first OTP uses counter 0.
        assertEquals(new SgnHOTP().getSgnHOtp(mac, 0), text(activity, R.id.otp_number));
        activity.findViewById(R.id.btn_nextotp).performClick();
        assertEquals(new SgnHOTP().getSgnHOtp(mac, 1), text(activity, R.id.otp_number));

        // A new screen reads the counter that the button committed, so the count survives a
        // restart.
        activity = Robolectric.buildActivity(HOTP_Activity.class, next).setup().get();
        assertEquals(new SgnHOTP().getSgnHOtp(mac, 1), text(activity, R.id.otp_number));
    }

    @Test
    public void startUpLockAsksForThePasscode() {
        prefs().edit().putString("SGOTP_IS_PC", "true").putString("SGOTP_PASSCODE", "MTIzNA==").commit();
        ActivityController<TOTP_Activity> controller = launch();
        // Empty while the passcode screen is up, because unlocked is still false and onResume
        // showed nothing.
        assertEquals("", text(controller.get(), R.id.otp_number));
        PasscodeActivity passcode = child(controller, PasscodeActivity.class).get();
        type(passcode, "passcode1", "1234");
        back(controller, passcode);
        assertEquals(8, text(controller.get(), R.id.otp_number).length());

        controller = launch();
        passcode = child(controller, PasscodeActivity.class).get();
        // Three wrong entries end the check with a failing result, which makes the launcher
        // finish.
        for (int i = 0; i < 3; i++) {
            type(passcode, "passcode1", "9999");
            clickOk();
        }
        back(controller, passcode);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void startUpLockTakesTheFingerprintFirst() {
        prefs().edit().putString("SGOTP_IS_FP", "true").putString("SGOTP_IS_PC", "true").putString("SGOTP_PASSCODE", "MTIzNA==").commit();
        ActivityController<TOTP_Activity> controller = launch();
        BiometricActivity biometric = child(controller, BiometricActivity.class).get();
        // True because a passcode is stored, so the prompt offers it as its fallback.
        assertTrue(biometric.getIntent().getBooleanExtra("passcode", false));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        assertEquals(8, text(controller.get(), R.id.otp_number).length());

        controller = launch();
        biometric = child(controller, BiometricActivity.class).get();
        // An authentication error returns 0, which finishes the launcher.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        back(controller, biometric);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void settingsAndBackAskNothingAgain() {
        // The lock is on, yet the isstart "false" start below must not ask for it.
        prefs().edit().putString("SGOTP_IS_PC", "true").putString("SGOTP_PASSCODE", "MTIzNA==").commit();
        TOTP_Activity activity = Robolectric.buildActivity(TOTP_Activity.class,
                new Intent().putExtra("isstart", "false")).setup().get();
        activity.findViewById(R.id.btn_setting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Whatever intent settings starts on back is used to build the next launcher.
        settings.onBackPressed();
        next = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(TOTP_Activity.class, next).setup().get();
        // No child screen was started, so that intent skipped the start-up check.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(8, text(activity, R.id.otp_number).length());
    }
}
