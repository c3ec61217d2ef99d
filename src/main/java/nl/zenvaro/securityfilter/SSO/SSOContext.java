package nl.zenvaro.securityfilter.SSO;

import java.io.Serializable;

/**
 * This interface is used to capture and pass all contextual information
 * as required for the SSO connection.
 * All parameters but the pincode, salesid and auddevice are optional. 
 * <ul>
 * <li>Pincode can be set with auth:authsplevel parameter. </li>
 * <li>Salesid & auddevice can be set through the auth:attributes parameter</li>
 * <li>Salesid (needed for role management) allows the users residing in datasource#X to login using the SSO</li>
 * <li>auddevice (needed for role management) allows the users residing in datasource#X to login using the SSO</li>
 * </ul>
 * 
 */
public interface SSOContext extends Serializable {
	/**
	 * Returns the Spec/Level for authorization requirements.
	 * @return level <em>null</em> if no specific level is required 
	 */
	String getAuthSpLevel();
	
	/**
	 * Retrieve the SAML authentication attributes. Most of which may be <em>null</em> if none are required.
	 * @return attributes to include in request
	 */
	String getAttributes();

	/**
	 * This is the application id under which this application has been registered
	 * at the A-Select server.
	 */
	void setAppId(String pAppId);

	/**
	 * The public address through which this application can be accessed.
	 * Please make sure that the protocol (https) and the port are included.
	 */
	void setAppUrl(String pAppUrl);

	/**
	 * The public address through which the A-Select server can be accessed.
	 * Do not include a protocol (https) or port (443).
	 */
	void setASelectServer(String pASelectServer);

	/**
	 * The secret passphrase between this application and the A-Select server.
	 */
	void setSharedSecret(String pSharedSecret);
	
	/**
	 * Returns the RequestID value
	 * @return
	 */
	String getRID();

	/**
	 * Takes all parameter values as one string; how it is split up is left to the implementation.
	 */
	void setCredentials(String pParameterValues);

	boolean getShouldAuthenticate();

	/**
	 * Protocol, host, port and path are set as separate parts here, while setASelectServer expects
	 * a bare host with no protocol or port.
	 */
	void setServerProtocol(String pServerProtocol);

	void setServerHost(String pServerHost);

	/**
	 * The port is a plain int, so there is no null to mean unset; callers must pass a real port.
	 */
	void setServerPort(int pServerPort);

	void setServerPath(String pServerPath);
}
