/*
 * Defines the contract of a pluggable single sign-on handler and the configuration map it is
 * given. SecurityInterfaceSSO builds subclasses by class name and passes each its configuration
 * entry. It calls announce to start a login, verify on the following request,
 * handleUnknownPrincipal when verify yields null, and logout and updateTimeout as those events
 * occur.
 */
package nl.zenvaro.securityfilter.SSO;

import java.security.Principal;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilter;

public abstract class SSOHandler
{
  public Map<String, String> getConfig()
  {
    return iConfig;
  }

  
  public void setConfig( Map<String, String> pConfig )
  {
    iConfig = pConfig;
  }


  /**
   * After this returns, the caller answers AUTHENTICATION_IN_PROGRESS.
   */
  public abstract void        announce  ( SecurityFilter  pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal )
    throws ServletException;

  
  /**
   * A null result makes the caller fall back to handleUnknownPrincipal.
   */
  public abstract Principal   verify  ( SecurityFilter  pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal )
    throws ServletException;

  
  public abstract Principal   handleUnknownPrincipal  ( SecurityFilter  pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal )
    throws ServletException;

  
  /**
   * Called on logout so the SSO system can act upon that.
   */
  public abstract void        logout  ( SecurityFilter  pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse )
    throws ServletException;

  
  /**
   * Called on each request so the SSO system can reactivate the user.
   */
  public abstract void        updateTimeout  ( SecurityFilter  pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse );

  
  private Map<String, String>  iConfig  =  null;
}
