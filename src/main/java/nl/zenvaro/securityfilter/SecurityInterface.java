package nl.zenvaro.securityfilter;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A way of logging in (Parameter, SSO, Digest, Basic, Form). The SecurityFilter asks its
 * interfaces in the configured order to authenticate a request that has no valid login.
 */
public abstract class SecurityInterface
{
  /**
   * Returns the logged in Principal, SecurityFilter.AUTHENTICATION_IN_PROGRESS when this interface
   * has sent the response of a login step, SecurityFilter.ALLOW_REQUEST_WITHOUT_AUTHENTICATION, or
   * null when this interface does not handle the request, so the next one tries.
   */
  public abstract Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
      HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException;

  /** Called on logout by the interface that logged the session in; the filter ends the session. */
  public void logout(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws ServletException
  {
  }

  /** Called on each request of a session that this interface logged in. */
  public void onRequest(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse)
  {
  }

  /** Whether this interface can handle the login of the request. */
  public boolean canHandleAuthication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
      HttpServletResponse pResponse)
  {
    return true;
  }
}
