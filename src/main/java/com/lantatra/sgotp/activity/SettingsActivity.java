/*
 * Shows three switches that mirror the SgotpProperties flags isSimpled, isCapLock and isEvent, and
 * stores each under its own key as soon as it is clicked. A button opens SecuritySettingActivity,
 * and leaving by home or back goes to HOTP_Activity when isEvent is true, else to TOTP_Activity.
 */
package com.lantatra.sgotp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lantatra.secureguardotp.R;
import com.lantatra.sgotp.utils.SgotpProperties;

public class SettingsActivity extends AppCompatActivity {

	private static final String TAG = "SettingsActivity";

	Button btn_setsecurity;
	Switch SimpleSwitch;
	Switch CapsLockSwitch;
	Switch EventOTPSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		// getSupportActionBar returns null when the theme has no action bar; the catch lets
		// onCreate go on, only printing the error.
		try {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#553897")));
			getSupportActionBar().setCustomView(R.layout.setting_actionbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.mipmap.top_icon_before);
		} catch (Exception e) {
			e.printStackTrace();
		}

		btn_setsecurity = findViewById(R.id.btn_setsecurity);
		SimpleSwitch = findViewById(R.id.SimpleSwitch);
		CapsLockSwitch = findViewById(R.id.CaplockSwitch);
		EventOTPSwitch = findViewById(R.id.EventOTPSwitch);

		// Flags must be loaded before the switches are set from them.
		SgotpProperties.ReadToProperty();

		if (SgotpProperties.isSimpled) {
			SimpleSwitch.setChecked(true);
		} else {
			SimpleSwitch.setChecked(false);
		}

		if (SgotpProperties.isCapLock) {
			CapsLockSwitch.setChecked(true);
		} else {
			CapsLockSwitch.setChecked(false);
		}

		if (SgotpProperties.isEvent) {
			EventOTPSwitch.setChecked(true);
		} else {
			EventOTPSwitch.setChecked(false);
		}

		btn_setsecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP reuses an existing SecuritySettingActivity in the task and finishes
				// the activities above it.
				Intent intent = new Intent(getApplicationContext(), SecuritySettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		SimpleSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The switch already shows the clicked state, so the flag follows it and
				// setChecked repeats the same value.
				if (SimpleSwitch.isChecked()) {
					SgotpProperties.isSimpled = true;
					SimpleSwitch.setChecked(true);
				} else {
					SgotpProperties.isSimpled = false;
					SimpleSwitch.setChecked(false);
				}

				// Stored on each click, so the value is kept even if the screen is left without
				// back or home.
				SgotpProperties.WriteToProperty("SGOTP_IS_OTP_SIMPLIFIED", Boolean.toString(SgotpProperties.isSimpled));
			}
		});

		CapsLockSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CapsLockSwitch.isChecked()) {
					SgotpProperties.isCapLock = true;
					CapsLockSwitch.setChecked(true);
				} else {
					SgotpProperties.isCapLock = false;
					CapsLockSwitch.setChecked(false);
				}

				SgotpProperties.WriteToProperty("SGOTP_IS_CAPLOCK", Boolean.toString(SgotpProperties.isCapLock));
			}
		});

		EventOTPSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EventOTPSwitch.isChecked()) {
					SgotpProperties.isEvent = true;
					EventOTPSwitch.setChecked(true);
				} else {
					SgotpProperties.isEvent = false;
					EventOTPSwitch.setChecked(false);
				}

				SgotpProperties.WriteToProperty("SGOTP_IS_OTP_EVENT", Boolean.toString(SgotpProperties.isEvent));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// isstart goes as the string "false", not a boolean, so the receiving screen must
				// read it as a String.
				if (SgotpProperties.isEvent) {
					Intent intent = new Intent(getApplicationContext(), HOTP_Activity.class);
					intent.putExtra("isstart", "false");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), TOTP_Activity.class);
					intent.putExtra("isstart", "false");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Nothing is reloaded on resume, so the switches keep the values set in onCreate or by clicks.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// All three flags are stored again before leaving; super is not called, so the screen
		// leaves only through the CLEAR_TOP start below.
		SgotpProperties.WriteToProperty("SGOTP_IS_OTP_SIMPLIFIED", Boolean.toString(SgotpProperties.isSimpled));
		SgotpProperties.WriteToProperty("SGOTP_IS_CAPLOCK", Boolean.toString(SgotpProperties.isCapLock));
		SgotpProperties.WriteToProperty("SGOTP_IS_OTP_EVENT", Boolean.toString(SgotpProperties.isEvent));

		if (SgotpProperties.isEvent) {
			Intent intent = new Intent(getApplicationContext(), HOTP_Activity.class);
			intent.putExtra("isstart", "false");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(), TOTP_Activity.class);
			intent.putExtra("isstart", "false");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
