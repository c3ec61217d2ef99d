package nl.zenvaro.securityfilter.SSO.Siam;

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
public interface SSOContext 
{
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
   * Returns the RequestID value
   * @return the RequestID
   */
  String getRID();

  /**
   * This is the only setter here. Unlike the SSOContext in the SSO package, this interface is not
   * Serializable and carries no server or application settings.
   */
  void setCredentials(String pParameterValues);
}
