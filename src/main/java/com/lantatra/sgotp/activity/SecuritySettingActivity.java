/*
 * Lets the user turn the app's passcode lock and fingerprint unlock on and off, and create or
 * change the passcode. It keeps the shared SgotpProperties flags islock and istouchid in step with
 * two switches and stores them under SGOTP_IS_PC and SGOTP_IS_FP. Any change that needs proof of
 * identity starts PasscodeActivity or BiometricActivity for a result, and onActivityResult then
 * commits the change, reverts it or ends the process. The last result code is kept in
 * result_status, which onPause resets and onResume checks, so a return to this screen without a
 * success result asks for the passcode or fingerprint again.
 */
package com.lantatra.sgotp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.lantatra.secureguardotp.R;
import com.lantatra.sgotp.utils.BASE64Decoder;
import com.lantatra.sgotp.utils.SgotpProperties;

public class SecuritySettingActivity extends AppCompatActivity {

	private static final String TAG = "SecuritySettingActivity";

	Button btn_changepw;

	/**
	 * Decoded stored passcode. Only whether it is empty is used here: it picks the button label,
	 * decides whether turning the lock off needs a check, and is sent as a boolean extra.
	 */
	private String passcode = "";

	/**
	 * Request codes for PasscodeActivity, also sent as its "action" extra; VIEW is handled in
	 * onActivityResult but not started here.
	 */
	final int PASSCODE_VIEW = 1;
	final int PASSCODE_CHECK = 2;
	final int PASSCODE_CHANGE = 3;
	final int PASSCODE_CREATE = 4;

	/**
	 * Result codes expected back from the child screens. Inside this class these names hide the
	 * inherited Activity constants of the same names, so every comparison below means 1, 0 and -1
	 * as listed.
	 */
	final int RESULT_OK = 1;
	final int RESULT_BACK = 0;
	final int RESULT_FAIL = -1;

	/**
	 * Request code for BiometricActivity, distinct from the passcode request codes 1 to 4 so
	 * onActivityResult can tell them apart.
	 */
	final int REQ_FP = 99;

	/**
	 * Last child result, or RESULT_FAIL after any pause; onResume re-authenticates unless it
	 * equals RESULT_OK.
	 */
	private int result_status;
	/**
	 * Id of the notification cancelled before the process is killed after a failed check.
	 */
	private int NOTIFICATION_NUM = 10002;
	private NotificationManager notificationManager;

	Switch lockswitch;
	Switch touchidswitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setsecurity);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#553897")));
		getSupportActionBar().setCustomView(R.layout.security_actionbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.mipmap.top_icon_before);

		lockswitch = findViewById(R.id.lockpassword_switch);
		touchidswitch = findViewById(R.id.touchid_switch);
		btn_changepw = findViewById(R.id.btn_changepassword);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Flags are loaded before the switches are set from them, and the passcode before its
		// emptiness is tested.
		SgotpProperties.ReadToProperty();
		ReadPassword();

		if (SgotpProperties.islock) {
			lockswitch.setChecked(true);

			// Lock on with no stored passcode cannot be honoured, so it is cleared in memory only;
			// it is stored later by a switch click, back or home.
			if(passcode != null && !passcode.equals("")) {
				btn_changepw.setText("암호변경");
			} else {
				btn_changepw.setText("암호생성");
				SgotpProperties.islock = false;
				lockswitch.setChecked(false);
			}

			btn_changepw.setEnabled(true);
			btn_changepw.setBackgroundResource(R.drawable.pupple_roundbutton);
		}

		if (SgotpProperties.istouchid) {
			touchidswitch.setChecked(true);
		}

		// The change button is disabled here only when both lock and fingerprint are off.
		if (!SgotpProperties.islock && !SgotpProperties.istouchid) {
			lockswitch.setChecked(false);
			touchidswitch.setChecked(false);

			btn_changepw.setEnabled(false);
			btn_changepw.setBackgroundResource(R.drawable.gray_roundbutton);

		}

		lockswitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isChecked already reflects the click, so the new state is read from the switch.
				if (lockswitch.isChecked()) {
					SgotpProperties.islock = true;

					if(passcode != null && !passcode.equals("")) {
						btn_changepw.setText("암호변경");
					} else {
						btn_changepw.setText("암호생성");
					}

					btn_changepw.setEnabled(true);
					btn_changepw.setBackgroundResource(R.drawable.pupple_roundbutton);

				} else {
					SgotpProperties.islock = false;

					// The button stays usable while fingerprint is still on.
					if (!touchidswitch.isChecked()) {
						btn_changepw.setEnabled(false);
						btn_changepw.setBackgroundResource(R.drawable.gray_roundbutton);
					}

					// Turning the lock off while a passcode exists needs the passcode first, and
					// is stored when it passes. A back result from that check turns the lock on again.
					if(passcode != null && !passcode.equals("")) {
						Intent intent = new Intent(SecuritySettingActivity.this, PasscodeActivity.class);
						intent.putExtra("action", PASSCODE_CHECK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, PASSCODE_CHECK);
						return;
					}
				}

				// Written at once, unless a passcode check has to pass first.
				SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
			}
		});

		touchidswitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Turning fingerprint on checks the platform version and enrolment; any failure
				// shows a dialog and sets both switch and flag back to off.
				if (touchidswitch.isChecked()) {

					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {

						Log.i(TAG, "해당 버전에서는 지문 인식 기능을 지원하지 않습니다.");

						new AlertDialog.Builder(SecuritySettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title).setMessage("해당 버전에서는 지문 인식 기능을 지원하지 않습니다.")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).show();

						SgotpProperties.istouchid = false;
						touchidswitch.setChecked(false);



					} else {

						if (!canAuthenticateWithBiometrics()) {

							Log.i(TAG, "사용자의 지문이 등록되어 있지 않습니다.");

							new AlertDialog.Builder(SecuritySettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title).setMessage("사용자의 지문이 등록되어 있지 않습니다.")
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}).show();

							SgotpProperties.istouchid = false;
							touchidswitch.setChecked(false);


						} else {
							SgotpProperties.istouchid = true;
						}
					}

				} else {

					Log.i(TAG, "touch switch false");

					// Turning fingerprint off below Android 9 only shows a dialog whose button
					// finishes this screen.
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {

						new AlertDialog.Builder(SecuritySettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title).setMessage("현재 버전은 이 기능을 사용할 수 없습니다.")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();

										Intent returnIntent = new Intent();
										setResult(Activity.RESULT_OK, returnIntent);
										finish();
									}
								}).show();

					} else {

						// Turning fingerprint off needs a biometric check first; the extra tells
						// BiometricActivity whether a passcode exists.
						Intent intent = new Intent(SecuritySettingActivity.this, BiometricActivity.class);
						intent.putExtra("passcode", !TextUtils.isEmpty(passcode));
						startActivityForResult(intent, REQ_FP);
					}

					// Flag and switch drop to off at once; a back or fail result for REQ_FP in
					// onActivityResult sets them on again, while success leaves them off.
					SgotpProperties.istouchid = false;
					touchidswitch.setChecked(false);

					if (!lockswitch.isChecked()) {
						btn_changepw.setEnabled(false);
						btn_changepw.setBackgroundResource(R.drawable.gray_roundbutton);
					}
				}

				// Stores whatever istouchid holds at this point, so a later REQ_FP result may
				// overwrite it.
				SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));
			}
		});

		btn_changepw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen from the button's current label, which onCreate, the lock
				// switch, onResume and onPause set from whether a passcode is stored.
				if (btn_changepw.getText().equals("암호생성")) {
					Intent intent = new Intent(SecuritySettingActivity.this, PasscodeActivity.class);
					intent.putExtra("action", PASSCODE_CREATE);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, PASSCODE_CREATE);
				} else {
					//암호 변경으로 넘어간다.
					Intent intent = new Intent(SecuritySettingActivity.this, PasscodeActivity.class);
					intent.putExtra("action", PASSCODE_CHANGE);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, PASSCODE_CHANGE);
				}
			}
		});
	}

	/**
	 * Loads the Base64-stored passcode into the field, in onCreate and after a passcode is
	 * created here.
	 */
	protected void ReadPassword() {

		SharedPreferences pref = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE);

		BASE64Decoder decoder = new BASE64Decoder();
		byte[] passcode_b = decoder.decodeBuffer(pref.getString("SGOTP_PASSCODE", ""));

		// The decoded bytes become text with the platform default charset, which is UTF-8 on
		// Android.
		passcode = new String(passcode_b);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				// Both flags are stored before leaving, since some paths change them only in
				// memory.
				SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
				SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));

				// CLEAR_TOP brings back an existing SettingsActivity and finishes the activities
				// above it in the task, this one included.
				Intent intent = new Intent(SecuritySettingActivity.this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume so the checks below use the stored values rather than what this
		// screen last held in memory.
		SgotpProperties.ReadToProperty();

		// Android delivers onActivityResult before onResume, so a child that just returned
		// RESULT_OK (1) skips this. Any other return, e.g. from the home screen after onPause set
		// RESULT_FAIL (-1), asks again: fingerprint when it is on, else the passcode when lock is
		// on and one is stored.
		if( result_status != RESULT_OK ) {
			if (SgotpProperties.istouchid) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					Intent intent = new Intent(SecuritySettingActivity.this, BiometricActivity.class);
					intent.putExtra("passcode", !TextUtils.isEmpty(passcode));
					startActivityForResult(intent, REQ_FP);
				} else {
					new AlertDialog.Builder(SecuritySettingActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title).setMessage("현재 버전은 이 기능을 사용할 수 없습니다.")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

									Intent returnIntent = new Intent();
									setResult(Activity.RESULT_OK, returnIntent);
									finish();
								}
							}).show();
				}
			} else if (SgotpProperties.islock && !SgotpProperties.istouchid) {
				if (passcode != null && !passcode.equals("")) {
					Intent intent = new Intent(SecuritySettingActivity.this, PasscodeActivity.class);
					intent.putExtra("action", PASSCODE_CHECK);
					startActivityForResult(intent, PASSCODE_CHECK);
				}
			}
		}

		// Refreshed on each resume because a child screen may have created the passcode.
		if(passcode != null && !passcode.equals("")) {
			btn_changepw.setText("암호변경");
		} else {
			btn_changepw.setText("암호생성");
		}
	}

	@Override
	public void onBackPressed() {

		// super is not called, so this screen is not finished directly; it leaves through the
		// CLEAR_TOP start of SettingsActivity after storing both flags.
		SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
		SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));

		Intent intent = new Intent(SecuritySettingActivity.this, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any pause marks the session as unverified, so the next onResume re-authenticates unless
		// a RESULT_OK result arrives first.
		result_status = RESULT_FAIL;
		
		if(passcode != null && !passcode.equals("")) {
			btn_changepw.setText("암호변경");
		} else {
			btn_changepw.setText("암호생성");
		}
	}

	/**
	 * Below Android 10 this needs fingerprint hardware and at least one enrolled fingerprint; from
	 * Android 10 it needs BiometricManager to answer BIOMETRIC_SUCCESS, and a missing service
	 * gives false.
	 */
	private boolean canAuthenticateWithBiometrics() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
			return fingerprintManager.hasEnrolledFingerprints() && fingerprintManager.isHardwareDetected();
		} else {
			final BiometricManager biometricManager = this.getSystemService(BiometricManager.class);
			if (biometricManager != null) {
				return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Recorded first so the onResume that follows sees this result.
		result_status = resultCode;

		if (requestCode == PASSCODE_VIEW) {
			if (resultCode != RESULT_BACK) {
				SgotpProperties.ReadToProperty();
			}
		} else if (requestCode == PASSCODE_CHECK) {
			// 암호 체크 창
			if (resultCode == RESULT_FAIL) {
				// A failed passcode check ends the app: the notification is cancelled, the task
				// sent back, this activity finished and the process killed.
				notificationManager.cancel(NOTIFICATION_NUM);
				this.moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else if (resultCode == RESULT_BACK) {

				// Backing out of the check while turning the lock off leaves the lock on; nothing
				// is written, since the lock-off path returned before storing.
				SgotpProperties.islock = true;
				lockswitch.setChecked(true);
			} else if (resultCode == RESULT_OK) {
				// Only now is the lock-off state stored.
				SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
			}
		} else if (requestCode == PASSCODE_CHANGE) {
			// 암호 변경 창
			if (resultCode == RESULT_FAIL) {
				// A failed change forces lock on and fingerprint off, stores both, then ends the
				// process like a failed check.
				SgotpProperties.islock = true;
				SgotpProperties.istouchid = false;

				lockswitch.setChecked(true);
				touchidswitch.setChecked(false);

				SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
				SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));

				notificationManager.cancel(NOTIFICATION_NUM);
				this.moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		} else {
			// Results for REQ_FP and PASSCODE_CREATE are handled here.
			if (resultCode == RESULT_OK) {
				if( requestCode == REQ_FP ) {

				} else if( requestCode == PASSCODE_CHECK ) {

				} else if( requestCode == PASSCODE_CREATE ) {
					// The passcode is re-read from preferences so its emptiness tests see it, then
					// the lock is turned on and stored.
					ReadPassword();
					SgotpProperties.islock = true;
					lockswitch.setChecked(true);
					SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
				}

			} else if (resultCode == RESULT_BACK) {
				if (requestCode == REQ_FP) {
					// Backing out of the fingerprint check cancels turning fingerprint off,
					// undoing the off state set in the switch handler.
					SgotpProperties.istouchid = true;
					touchidswitch.setChecked(true);

					SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
					SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));
				} else {
					// Backing out of creating leaves the lock on only if a passcode is stored.
					if(passcode != null && !passcode.equals("")) {
						SgotpProperties.islock = true;
						lockswitch.setChecked(true);
					} else {
						SgotpProperties.islock = false;
						lockswitch.setChecked(false);
					}

					SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
					SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));
				}
			} else if (resultCode == RESULT_FAIL) {
				// A failed fingerprint check restores fingerprint on and stores it; for either
				// request the process is then ended.
				if (requestCode == REQ_FP) {
					SgotpProperties.istouchid = true;
					touchidswitch.setChecked(true);

					SgotpProperties.WriteToProperty("SGOTP_IS_PC", Boolean.toString(SgotpProperties.islock));
					SgotpProperties.WriteToProperty("SGOTP_IS_FP", Boolean.toString(SgotpProperties.istouchid));
				}

				notificationManager.cancel(NOTIFICATION_NUM);
				this.moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
}
