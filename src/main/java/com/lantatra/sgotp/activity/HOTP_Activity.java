package com.lantatra.sgotp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lantatra.sgotp.utils.SgnHOTP;
import com.lantatra.sgotp.utils.SgnOtpConfig;
import com.lantatra.sgotp.utils.SgotpProperties;

/**
 * Event OTP screen. Shows the OTP of the stored counter; the next-OTP button counts one up.
 */
public class HOTP_Activity extends TOTP_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btn_nextotp.setVisibility(View.VISIBLE);
		btn_nextotp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences pref = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE);
				pref.edit().putLong("SGOTP_HOTP_COUNTER", pref.getLong("SGOTP_HOTP_COUNTER", 0) + 1).commit();
				showOTP();
			}
		});
	}

	/**
	 * Stays on this screen whatever the event-OTP flag says.
	 */
	@Override
	protected void unlock() {
		unlocked = true;
	}

	@Override
	protected void showOTP() {
		SgnHOTP hotp = new SgnHOTP();
		if (SgotpProperties.isSimpled) {
			hotp.setReturnDigits("6");
		}
		long counter = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE).getLong("SGOTP_HOTP_COUNTER", 0);
		otp_number.setText(hotp.getSgnHOtp(SgnOtpConfig.getMacAddr(), counter));
	}
}
