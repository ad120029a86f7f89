package com.lantatra.sgotp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the screen tests: Robolectric starts no activity that another one asks for. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SGOTP_INFO", Activity.MODE_PRIVATE);
    }

    /** Pauses the parent and opens the activity it started for result, which must be of cls. */
    static <T extends Activity> ActivityController<T> child(ActivityController<?> parent, Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(parent.get()).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        parent.pause();
        return Robolectric.buildActivity(cls, next.intent).setup();
    }

    /** Hands the finished child's result to the parent, then resumes the parent. */
    static void back(ActivityController<?> parent, Activity child) {
        assertTrue(child.isFinishing());
        ShadowActivity.IntentForResult next = shadowOf(parent.get()).getNextStartedActivityForResult();
        shadowOf(parent.get()).receiveResult(next.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
    }

    /** Types one character a field into the four fields of a passcode row. */
    static void type(Activity activity, String row, String code) {
        for (int i = 0; i < 4; i++) {
            int id = activity.getResources().getIdentifier(row + "_" + (i + 1), "id", activity.getPackageName());
            ((EditText) activity.findViewById(id)).setText(code.substring(i, i + 1));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses OK on the dialog shown last. */
    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
