/*
 * Plain JUnit tests of the OTP, hashing and Base64 helpers, run without Android. Reference values
 * pin TOTP and HOTP output, the Sgn wrappers are checked against the configured hash, the digit
 * count and the seed, and hashing is checked by fixed values and digest length.
 */
package com.lantatra.sgotp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Calendar;

import org.junit.Test;

/** The OTP library off Android. */
public class OtpLibraryTest {

    private static String hex(byte[] b) {
        // BigInteger(1, b) reads the bytes as a positive number, and a width of two hex digits per
        // byte keeps leading zeros, so {0x00, 0x0f} becomes "000f" rather than "f".
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    @Test
    public void totpGivesTheRfc6238Value() {
        assertEquals("94287082", TOTP.generateTOTP("12345678901234567890", "1", "8", "HmacSHA1"));
    }

    @Test
    public void hotpGivesTheRfc4226ValueAndVerifies() throws Exception {
        byte[] seed = "12345678901234567890".getBytes();
        assertEquals("755224", HOTP.generateOTP(seed, 0, 6, false, -1));
        // With the checksum flag set, the result is the same six digits followed by whatever
        // calcChecksum gives for them.
        assertEquals("755224" + HOTP.calcChecksum(755224, 6), HOTP.generateOTP(seed, 0, 6, true, -1));

        HOTP hotp = new HOTP();
        String otp = hotp.getOTPNumber(null, "jdoe", "8", "HmacSHA1", 5L);
        assertEquals(8, otp.length());
        assertTrue(hotp.verifyOTPNumber(null, 0, 0, otp, "jdoe", "8", "HmacSHA1", 5L));
        assertFalse(hotp.verifyOTPNumber(null, 0, 0, otp, "jdoe", "8", "HmacSHA1", 6L));
        // No OTP of 9 digits can be made, so nothing verifies, not even an empty input.
        assertFalse(hotp.verifyOTPNumber(null, 0, 0, "", "jdoe", "9", "HmacSHA1", 5L));
    }

    @Test
    public void sgnOtpsFollowTheConfigAndDigits() {
        assertEquals("HmacSHA1", SgnOtpConfig.getSgOtpProperty("hashalg"));

        // The loopback has no MAC; the seed comes from the first interface that has one.
        assertTrue(SgnOtpConfig.getMacAddr().matches("[0-9A-F]{12}"));

        SgnTOTP totp = new SgnTOTP();
        // This is a whole minute: 1,700,000,040,000 / 60,000 = 28,333,334, so the same instant
        // repeats its OTP and one minute later gives a different one.
        long minute = 1_700_000_040_000L;
        String otp = totp.createSgnOtp(minute);
        assertEquals(8, otp.length());
        assertEquals(otp, totp.createSgnOtp(minute));
        assertNotEquals(otp, totp.createSgnOtp(minute + 60_000));
        // The mobile OTP of this minute is the server's for the same seed.
        Calendar calendar = Calendar.getInstance();
        // Zeroing seconds and milliseconds aligns the current time to its minute, just as the test
        // minute above is aligned.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        assertEquals(totp.getSgnOtp(SgnOtpConfig.getMacAddr()), totp.createSgnOtp(calendar.getTimeInMillis()));
        String seeded = totp.getSgnOtp("jdoe");
        totp.setReturnDigits("6");
        // With six digits the result is the eight-digit one minus its first two digits, so
        // "12345678" would become "345678".
        assertEquals(seeded.substring(2), totp.getSgnOtp("jdoe"));

        SgnHOTP sgnHotp = new SgnHOTP();
        // The Sgn HOTP must equal a plain HOTP with eight digits and HmacSHA1, the hash the config
        // reports.
        assertEquals(new HOTP().getOTPNumber(null, "jdoe", "8", "HmacSHA1", 3L), sgnHotp.getSgnHOtp("jdoe", 3));
        sgnHotp.setReturnDigits("6");
        assertEquals(6, sgnHotp.getSgnHOtp("jdoe", 3).length());
    }

    @Test
    public void hashesAndBase64() {
        byte[] abc = "abc".getBytes();
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(SHA256.hash(abc, "HmacSHA1")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(SHA256.hash(abc, "HmacSHA256")));
        // 128 hex digits mean a 64-byte digest; the 40 and 64 digits above are 20 and 32 bytes.
        assertEquals(128, hex(SHA256.hash(abc, "HmacSHA512")).length());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(SHA256.hashmd5(abc)));
        assertNull(SHA256.hash(abc, "none"));

        String text = new BASE64Encoder().encode(abc);
        assertEquals("YWJj", text);
        assertArrayEquals(abc, new BASE64Decoder().decodeBuffer(text));
        // Three bytes encode to four characters with no padding; an empty string decodes to no
        // bytes.
        assertEquals(0, new BASE64Decoder().decodeBuffer("").length);
    }
}
