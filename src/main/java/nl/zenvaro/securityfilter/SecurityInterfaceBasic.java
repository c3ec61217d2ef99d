/*
 * Handles HTTP Basic login. It reads the credentials from the Authorization header, checks them
 * through the filter's authenticate method, and returns the Principal on success. When the
 * credentials are absent or rejected and the filter's configured Interface is "Basic", it sends a
 * 401 challenge and returns AUTHENTICATION_IN_PROGRESS. Otherwise it returns null. The realm is
 * looked up for this object first, then for the filter.
 */
package nl.zenvaro.securityfilter;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.Base64;
import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Logger;

public class SecurityInterfaceBasic extends SecurityInterface
{
    public static final String SOURCECODE_VERSION = "$Revision: 1.9 $";

    static Logger log4j = Logger.getLogger(SecurityInterfaceBasic.class.getName());

    private String iBasicRealm = null;
    private String iSecurityInterface = null;

    public SecurityInterfaceBasic(ConfigurationProperties pConfigurationProperties, 
            SecurityFilter securityFilter) throws ServletException
    {
        // Without a realm for this interface, the filter's own BasicRealm setting is used.
        iBasicRealm = pConfigurationProperties.get2(this, "BasicRealm");
        if (iBasicRealm == null)
            iBasicRealm = pConfigurationProperties.get2(securityFilter, "BasicRealm");
        if (log4j.isDebugEnabled()) log4j.debug("BasicRealm=" + iBasicRealm);
        
        iSecurityInterface = pConfigurationProperties.get2(securityFilter, "Interface");
        if (log4j.isDebugEnabled()) log4j.debug("SecurityInterface=" + iSecurityInterface);
    }        
    
    @Override
    public Principal authenticate(
    		SecurityFilter pSecurityFilter,
    		HttpServletRequest pRequest, 
    		HttpServletResponse pResponse,
    		Principal expiredPrincipal) throws ServletException
    {
        // Without a realm, Basic is off, and null is returned even when an Authorization header is
        // present.
        if (iBasicRealm == null)
        {
            if (log4j.isDebugEnabled())
                log4j.debug("BASIC not configured");
            return null;
        }
        if (log4j.isDebugEnabled())
            log4j.debug("Is this request a BASIC AUTHENTICATION login?");
        if (log4j.isDebugEnabled())
            log4j.debug("Authorisation header present = " + (pRequest.getHeader("Authorization") != null));
        // The "Basic " scheme prefix is matched case-insensitively over its six characters, so
        // "basic xyz" is accepted too.
        if (pRequest.getHeader("Authorization") != null && pRequest.getHeader("Authorization").regionMatches(true, 0, "Basic ", 0, 6))
        {
            if (log4j.isDebugEnabled())
                log4j.debug("BASIC AUTHENTICATION LOGIN!");
            if (log4j.isDebugEnabled())
                log4j.debug("we are processing a login via BASIC");

            String lEncodedUserPassword = pRequest.getHeader("Authorization").substring(6);
            String lDecodedUserPassword = Base64.decodeString(lEncodedUserPassword);

            // The limit of 2 keeps colons inside the password: "ann:a:b" gives user "ann" and
            // password "a:b". Without a colon, the whole string is the username and the password
            // stays empty.
            String lUserPassword[] = lDecodedUserPassword.split(":", 2);
            String lUsername = "";
            String lPassword = "";
            if (lUserPassword.length > 0)
                lUsername = lUserPassword[0];
            if (lUserPassword.length > 1)
                lPassword = lUserPassword[1];

            if (log4j.isDebugEnabled()) log4j.debug("Decoded user=" + lUsername);
            
            // authenticate the incoming request
            Principal lPrincipal = pSecurityFilter.authenticate(pRequest, lUsername, lPassword, null);
            if (log4j.isDebugEnabled())
                log4j.debug("Authenticated as " + lPrincipal);

            // if that succeeded, we are logged in and return the Principal
            if (lPrincipal != null)
                return lPrincipal;
        }

        // Reached with no header, a non-Basic header or rejected credentials. A challenge is sent
        // only when Interface equals "Basic" exactly, case-sensitively.
        if ((iSecurityInterface!=null) && iSecurityInterface.equals("Basic"))
        {
            // there is no valid authorisation header. That means that the user
            // has to start the login procedure. We accomplish this by
            // adding the relevant header, and setting the reply status code.
            if (log4j.isDebugEnabled())
                log4j.debug("There is no BASIC AUTHENTICATION header present, send it!");
            // The realm is sent quoted in the challenge, and the 401 status asks the browser to
            // prompt for credentials and retry.
            pResponse.addHeader("WWW-Authenticate", "BASIC realm=\"" + iBasicRealm + "\"");
            pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            // authentication in progress
            return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
        }
        
        // A null here means this interface neither logged the user in nor started a login.
        return null;
	}
}
