/*
 * Authenticates a user by checking the supplied credentials as a time-based one-time password
 * against a per-user key from the configuration. The key is looked up under "Key." plus the
 * username, and TOTP.validate is given the current time. On success a SecurityFilterPrincipal is
 * returned. Either validation exception leaves the result null and stores a failure reason in the
 * session.
 */
package nl.zenvaro.securityfilter;

import java.security.Principal;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.securityfilter.OTP.TOTP;
import nl.zenvaro.securityfilter.OTP.exceptions.InvalidKeyException;
import nl.zenvaro.securityfilter.OTP.exceptions.InvalidResponseException;

import org.apache.log4j.Logger;

public class SecurityFilterTOTP extends SecurityFilter {
	// ==========================
	// Class members
	// ==========================
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	static Logger cLog4J = Logger.getLogger(SecurityFilterTOTP.class);

	public SecurityFilterTOTP() {
		super();
	}

	// ==========================
	// SecurityFilterPrincipal implementation from SecurityControl interface
	// ==========================

	/**
	 * Voert de authenticatie uit.
	 *
	 * @param pRequest HttpServletRequest
	 * @param pUsername SecurityUsername
	 * @param pCredentials SecurityPassword
	 * @param pContext SecurityDomain
	 * @return Principal
	 * @throws ServletException
	 */
	@Override
	public Principal authenticate(final HttpServletRequest pRequest, final String pUsername, final String pCredentials,
			final String pContext) throws ServletException {

		// Current time in milliseconds since the epoch, taken once so that the validation uses one
		// fixed moment.
		long time = new Date().getTime();

		Principal lPrincipal = null;
		String key64 = getKeyFromUser(pUsername);
		try {
			// A user without a configured key gets an empty byte array instead of null, so the
			// outcome is decided by TOTP's own validation rather than a null dereference here.
			TOTP totp = new TOTP(key64 == null ? new byte[0] : key64.getBytes(), 6, 30, 0, 1);
			// validate signals a wrong code or unusable key by throwing; reaching the next line
			// means the code was accepted.
			totp.validate(time, pCredentials);

			cLog4J.debug(
					"Authenticating '" + pUsername + "', key correct: authenticated (for now)");
			lPrincipal = new SecurityFilterPrincipal(pUsername, pContext);
		} catch (final InvalidResponseException e) {
			cLog4J.error(e.getMessage(), e);

			cLog4J.info(
					"Authenticating '" + pUsername + "', incorrect password");
			pRequest.getSession().setAttribute(SESSIONATTRIBUTE_REASON, "TOTP key invalid");
		} catch (final InvalidKeyException e) {
			cLog4J.error(e.getMessage(), e);

			cLog4J.info(
					"Authenticating '" + pUsername + "', incorrect password");
			// For a key problem the exception message itself becomes the session reason, unlike
			// the fixed text used for a wrong code.
			pRequest.getSession().setAttribute(SESSIONATTRIBUTE_REASON, e.getMessage());
		}
		return lPrincipal;
	}


	private String getKeyFromUser(String pUsername) {
		// For user "alice" this reads the configuration key "Key.alice" for this filter.
		return iConfigurationProperties.get2(this, "Key." + pUsername);
	}

}
