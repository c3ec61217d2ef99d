package nl.zenvaro.securityfilter;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Logger;

/**
 * Logs in from the parameters username, credentials and (optional) context of a GET request. A
 * POST is left to the Form interface, whose login form posts the same names.
 */
public class SecurityInterfaceParameter extends SecurityInterface
{
    static Logger log4j = Logger.getLogger(SecurityInterfaceParameter.class.getName());

    public SecurityInterfaceParameter(ConfigurationProperties pConfigurationProperties,
            SecurityFilter securityFilter) throws ServletException
    {
    }

    @Override
    public Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
            HttpServletResponse pResponse, Principal expiredPrincipal) throws ServletException
    {
        String lUsername = pRequest.getParameter("username");
        String lCredentials = pRequest.getParameter("credentials");
        if (!"get".equalsIgnoreCase(pRequest.getMethod()) || lUsername == null || lCredentials == null)
        {
            return null;
        }
        if (log4j.isDebugEnabled()) log4j.debug("PARAMETER LOGIN for " + lUsername);
        return pSecurityFilter.authenticate(pRequest, lUsername, lCredentials, pRequest.getParameter("context"));
    }
}
