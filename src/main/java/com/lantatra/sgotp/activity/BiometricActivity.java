/*
 * Shows the system biometric prompt as soon as it is created and turns its outcome into an
 * activity result for the caller: success gives 1, while an authentication error or the plain
 * cancel button gives 0. When started with the "passcode" extra set to true, the negative button
 * instead starts PasscodeActivity with the check action. onActivityResult then passes that
 * screen's result code on unchanged and finishes. The activity shows no layout of its own.
 */
package com.lantatra.sgotp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lantatra.secureguardotp.R;

/**
 * Fingerprint confirmation. Returns 1 on success and 0 on an error such as the user's cancel.
 * With the boolean extra "passcode", the negative button offers the passcode check instead and
 * its result is passed on.
 */
public class BiometricActivity extends AppCompatActivity {

	private static final String TAG = "BiometricActivity";

	/**
	 * These fields hide Activity's constants of the same name, so a success here sends 1, which is
	 * the value TOTP_Activity compares against with its own field.
	 */
	final int RESULT_OK = 1;
	final int RESULT_BACK = 0;
	final int RESULT_FAIL = -1;

	/**
	 * Serves both as the passcode screen's action extra and as the request code that
	 * onActivityResult matches.
	 */
	final int PASSCODE_CHECK = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		final boolean passcode = getIntent().getBooleanExtra("passcode", false);

		BiometricPrompt prompt = new BiometricPrompt.Builder(this)
				.setTitle(getString(R.string.fingerprint_title))
				.setNegativeButton(getString(passcode ? R.string.fingerprint_passcode : R.string.cancel), getMainExecutor(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The prompt closes on this press; in passcode mode this activity stays
						// open until the passcode screen returns.
						if (passcode) {
							Intent intent = new Intent(BiometricActivity.this, PasscodeActivity.class);
							intent.putExtra("action", PASSCODE_CHECK);
							startActivityForResult(intent, PASSCODE_CHECK);
						} else {
							setResult(RESULT_BACK);
							finish();
						}
					}
				}).build();

		// The CancellationSignal is not kept anywhere, so nothing here cancels the prompt.
		prompt.authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				setResult(RESULT_OK);
				finish();
			}

			// Every error, including the user's cancel, reports 0, the same as the cancel button,
			// so callers cannot tell them apart.
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				Log.i(TAG, "onAuthenticationError " + errorCode);
				setResult(RESULT_BACK);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PASSCODE_CHECK) {
			// The passcode screen's code is forwarded as is: 1 for a right passcode, and -1 after
			// three wrong ones per its tests.
			setResult(resultCode);
			finish();
		}
	}
}
