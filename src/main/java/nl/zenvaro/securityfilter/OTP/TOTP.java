package nl.zenvaro.securityfilter.OTP;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.zenvaro.securityfilter.OTP.exceptions.InvalidKeyException;
import nl.zenvaro.securityfilter.OTP.exceptions.InvalidResponseException;

/**
 * Time-based one-time passwords (RFC 6238) with HMAC-SHA1. A code is accepted for the time step
 * it was made in and for the window steps before and after.
 */
public class TOTP {
	private final byte[] iKey;
	private final int iDigits;
	private final int iTimeStepSeconds;
	private final long iT0;
	private final int iWindow;

	public TOTP(byte[] key, int digits, int timeStepSeconds, long t0, int window) throws InvalidKeyException {
		if (key == null || key.length == 0) {
			throw new InvalidKeyException("No TOTP key for this user");
		}
		iKey = key.clone();
		iDigits = digits;
		iTimeStepSeconds = timeStepSeconds;
		iT0 = t0;
		iWindow = window;
	}

	/**
	 * Checks the code against the time in milliseconds since the epoch.
	 */
	public void validate(long timeMillis, String code) throws InvalidResponseException {
		if (code == null || !code.matches("\\d{" + iDigits + "}")) {
			throw new InvalidResponseException("Malformed TOTP code");
		}
		long lStep = Math.floorDiv(timeMillis / 1000 - iT0, iTimeStepSeconds);
		for (long lCounter = lStep - iWindow; lCounter <= lStep + iWindow; lCounter++) {
			if (generate(lCounter).equals(code)) {
				return;
			}
		}
		throw new InvalidResponseException("Wrong TOTP code");
	}

	/** The code of a time step counter (RFC 4226 dynamic truncation). */
	private String generate(long counter) {
		try {
			Mac lMac = Mac.getInstance("HmacSHA1");
			lMac.init(new SecretKeySpec(iKey, "HmacSHA1"));
			byte[] lHash = lMac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
			int lOffset = lHash[lHash.length - 1] & 0xf;
			int lBinary = ((lHash[lOffset] & 0x7f) << 24) | ((lHash[lOffset + 1] & 0xff) << 16)
					| ((lHash[lOffset + 2] & 0xff) << 8) | (lHash[lOffset + 3] & 0xff);
			String lCode = Long.toString(lBinary % (long) Math.pow(10, iDigits));
			return "0".repeat(iDigits - lCode.length()) + lCode;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
