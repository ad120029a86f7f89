/*
 * Launcher screen that, after an optional start-up check, shows an OTP computed from the current
 * minute and keeps it current while in the foreground. onCreate reads the switches through
 * SgotpProperties. It then either unlocks at once, or starts BiometricActivity or PasscodeActivity
 * for a result; onActivityResult unlocks on 1 and finishes otherwise. unlock sets the unlocked
 * flag, which onResume checks before running the renew task, and onPause removes that task.
 * HOTP_Activity extends this class and overrides unlock and showOTP.
 */
package com.lantatra.sgotp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lantatra.secureguardotp.R;
import com.lantatra.sgotp.utils.SgnTOTP;
import com.lantatra.sgotp.utils.SgotpProperties;

import java.util.Calendar;

/**
 * Launcher screen. Shows the time-based OTP of this minute and renews it when the minute turns.
 * A start from the launcher first asks for fingerprint or passcode; isstart "false" asks nothing.
 */
public class TOTP_Activity extends AppCompatActivity {

	private static final String TAG = "TOTP_Activity";

	/**
	 * Matches the 1 that BiometricActivity and the passcode check return, not the framework's own
	 * RESULT_OK.
	 */
	final int RESULT_OK = 1;

	final int PASSCODE_CHECK = 2;
	final int REQ_FP = 99;

	TextView otp_number;
	Button btn_nextotp;
	Button btn_setting;

	/**
	 * Set only by unlock; while it is false, onResume shows no OTP, so the number stays empty
	 * behind the lock screens.
	 */
	boolean unlocked = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// Shows the OTP again at each turn of the minute.
	private final Runnable renew = new Runnable() {
		// Each run reschedules itself for the next whole minute: at 12:34:20.500 the delay is
		// 60000 - 20000 - 500 = 39500 ms, so the next run lands at 12:35:00.
		@Override
		public void run() {
			showOTP();
			Calendar calendar = Calendar.getInstance();
			handler.postDelayed(this, 60000 - calendar.get(Calendar.SECOND) * 1000 - calendar.get(Calendar.MILLISECOND));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_otp);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#553897")));
		getSupportActionBar().setCustomView(R.layout.otp_actionbar);

		otp_number = findViewById(R.id.otp_number);
		btn_nextotp = findViewById(R.id.btn_nextotp);
		btn_setting = findViewById(R.id.btn_setting);

		btn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			}
		});

		// Must run before the switch checks below and before showOTP, because both read the static
		// flags it fills.
		SgotpProperties.ReadToProperty();

		if (SgotpProperties.isCapLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		String passcode = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE).getString("SGOTP_PASSCODE", "");

		// An isstart of "false" skips the lock, so the lock is asked for only on a start without
		// that extra, such as from the launcher.
		if ("false".equals(getIntent().getStringExtra("isstart"))) {
			unlock();
		} else if (SgotpProperties.istouchid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The fingerprint check wins over the passcode lock. The extra offers the passcode as
			// a fallback whenever one is stored, even if the lock switch is off.
			Intent intent = new Intent(this, BiometricActivity.class);
			intent.putExtra("passcode", !TextUtils.isEmpty(passcode));
			startActivityForResult(intent, REQ_FP);
		} else if (SgotpProperties.islock && !TextUtils.isEmpty(passcode)) {
			// A lock switch with no stored passcode falls through to unlock, since there is
			// nothing to check.
			Intent intent = new Intent(this, PasscodeActivity.class);
			intent.putExtra("action", PASSCODE_CHECK);
			startActivityForResult(intent, PASSCODE_CHECK);
		} else {
			unlock();
		}
	}

	/**
	 * Called once the start-up check has passed. With event OTP on, the launcher hands over to
	 * HOTP_Activity.
	 */
	protected void unlock() {
		// Finishing here means the launcher's own time-based OTP is never shown in event mode.
		if (SgotpProperties.isEvent) {
			Intent intent = new Intent(getApplicationContext(), HOTP_Activity.class);
			intent.putExtra("isstart", "false");
			startActivity(intent);
			finish();
		} else {
			unlocked = true;
		}
	}

	protected void showOTP() {
		Calendar calendar = Calendar.getInstance();
		// Zeroing seconds and milliseconds gives every call within one minute the same time value,
		// so they all show the same OTP.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		SgnTOTP totp = new SgnTOTP();
		if (SgotpProperties.isSimpled) {
			totp.setReturnDigits("6");
		}
		otp_number.setText(totp.createSgnOtp(calendar.getTimeInMillis()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than 1, including a back press on the check screen, closes the
		// launcher.
		if (requestCode == REQ_FP || requestCode == PASSCODE_CHECK) {
			if (resultCode == RESULT_OK) {
				unlock();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (unlocked) {
			renew.run();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the renewal while hidden; onResume restarts it and shows a fresh OTP at once.
		handler.removeCallbacks(renew);
	}
}
