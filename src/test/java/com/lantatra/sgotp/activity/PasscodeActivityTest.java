/*
 * Robolectric tests of PasscodeActivity's three actions, chosen by the "action" extra: 4 creates a
 * passcode, 2 checks it and 3 changes it. Digits are typed one per field with ScreenTest.type, and
 * the screen reacts as soon as a row fills, so most steps need no OK press. clickOk only dismisses
 * the dialogs shown for wrong input. Results are read from the shadow: 1 for success, -1 after a
 * failed check and 0 for cancel.
 */
package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lantatra.secureguardotp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PasscodeActivityTest extends ScreenTest {

    private static PasscodeActivity open(int action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeActivity.class).putExtra("action", action);
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    private static void save(String passcode) {
        // Stores the passcode in the Base64 form the screen itself saves, so a check compares like
        // with like.
        prefs().edit().putString("SGOTP_PASSCODE", java.util.Base64.getEncoder().encodeToString(passcode.getBytes())).commit();
    }

    @Test
    public void createRefusesNonDigitsAndAMismatchThenSaves() {
        PasscodeActivity activity = open(4);
        // The create action hides the old-passcode row.
        assertEquals(View.GONE, activity.findViewById(R.id.passcode1_1).getVisibility());

        type(activity, "newpasscode1", "12a4");
        clickOk();
        // An entry with a non-digit is refused, and the second row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.passcode2_1).getVisibility());

        type(activity, "newpasscode1", "1234");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passcode2_1).getVisibility());
        assertEquals(activity.getString(R.string.passcode_reenter), text(activity, R.id.passcode_desc));
        // A mismatch is shown, then the second entry is cleared for another try.
        type(activity, "passcode2", "1235");
        assertFalse(activity.isFinishing());
        clickOk();
        assertEquals("", text(activity, R.id.passcode2_4));
        // A mismatch saves nothing.
        assertFalse(prefs().contains("SGOTP_PASSCODE"));
        type(activity, "passcode2", "1234");
        assertEquals(1, shadowOf(activity).getResultCode());
        // The saved value is the Base64 of the typed digits, matching save above.
        assertEquals("MTIzNA==", prefs().getString("SGOTP_PASSCODE", ""));
    }

    @Test
    public void checkPassesTheRightPasscodeAndFailsAfterThreeWrongOnes() {
        save("1234");
        PasscodeActivity activity = open(2);
        type(activity, "passcode1", "1234");
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());

        activity = open(2);
        // Each wrong entry shows a dialog; the screen must stay open for the first two and close
        // after OK on the third.
        for (int i = 0; i < 3; i++) {
            assertFalse(activity.isFinishing());
            type(activity, "passcode1", "9999");
            clickOk();
        }
        assertTrue(activity.isFinishing());
        // -1 is the result that the launcher and the settings screen treat as not passed.
        assertEquals(-1, shadowOf(activity).getResultCode());
    }

    @Test
    public void changeTakesTheOldPasscodeThenTheNewOneTwice() {
        save("1234");
        PasscodeActivity activity = open(3);
        type(activity, "passcode1", "1234");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newpasscode1_1).getVisibility());
        type(activity, "newpasscode1", "5678");
        type(activity, "passcode2", "5678");
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("NTY3OA==", prefs().getString("SGOTP_PASSCODE", ""));

        activity = open(3);
        type(activity, "passcode1", "1234");
        clickOk();
        // After the change the old passcode no longer passes, and a single wrong entry already
        // ends the change action with -1.
        assertTrue(activity.isFinishing());
        assertEquals(-1, shadowOf(activity).getResultCode());
    }

    @Test
    public void menuCancelGoesBack() {
        PasscodeActivity activity = open(4);
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        assertTrue(activity.isFinishing());
        // Cancel from the menu reports 0.
        assertEquals(0, shadowOf(activity).getResultCode());
    }
}
