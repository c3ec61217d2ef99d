/*
 * Checks TOTP.validate against the RFC 6238 SHA-1 test values with 8 digits and 30-second steps.
 * It also checks the one-step window on each side and the refusal of wrong, malformed and missing
 * codes and of an empty key.
 */
package nl.zenvaro.securityfilter.OTP;

import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import nl.zenvaro.securityfilter.OTP.exceptions.InvalidKeyException;
import nl.zenvaro.securityfilter.OTP.exceptions.InvalidResponseException;

import org.junit.Test;

/** RFC 6238 with HMAC-SHA1 (J21). */
public class TOTPTest {
	/**
	 * The 20-byte ASCII secret of the RFC's SHA-1 test values.
	 */
	static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void acceptsTheRfc6238Sha1TestValues() throws Exception {
		// Window 0 accepts only the exact time step.
		TOTP lTotp = new TOTP(KEY, 8, 30, 0, 0);
		long[] lTimes = { 59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L };
		String[] lCodes = { "94287082", "07081804", "14050471", "89005924", "69279037", "65353130" };
		for (int i = 0; i < lTimes.length; i++)
			lTotp.validate(lTimes[i] * 1000, lCodes[i]);
	}

	@Test
	public void acceptsTheWindowAroundTheStepOnly() throws Exception {
		TOTP lTotp = new TOTP(KEY, 8, 30, 0, 1);
		// 1111111109 / 30 is step 37037036. Plus 30 s is step 37037037 (inside window 1), minus 30
		// s is step 37037035 (also inside), and plus 60 s is step 37037038, two steps away and
		// refused.
		lTotp.validate(1111111109000L + 30000, "07081804");
		lTotp.validate(1111111109000L - 30000, "07081804");
		assertThrows(InvalidResponseException.class, () -> lTotp.validate(1111111109000L + 60000, "07081804"));
	}

	@Test
	public void refusesWrongMalformedAndMissingCodesAndAnEmptyKey() throws Exception {
		TOTP lTotp = new TOTP(KEY, 6, 30, 0, 1);
		// With 6 digits the RFC code 94287082 becomes 94287082 % 10^6 = 287082.
		lTotp.validate(59000L, "287082");
		for (String lCode : new String[] { "287083", "28708", "2870822", "28708a", null })
			assertThrows(InvalidResponseException.class, () -> lTotp.validate(59000L, lCode));
		assertThrows(InvalidKeyException.class, () -> new TOTP(new byte[0], 6, 30, 0, 1));
	}
}
