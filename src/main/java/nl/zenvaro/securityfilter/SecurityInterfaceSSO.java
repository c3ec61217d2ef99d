/*
 * Connects the security filter to named SSO handlers loaded from configuration, and runs a
 * per-session login state machine. The constructor loads the handlers and reads the redirect flag
 * and host map. authenticate then takes a session from a request carrying ssoconfig, through an
 * announce and a verify on the next request, to an active login whose saved original request is
 * replayed. Session attributes for state, handler name and saved request carry everything between
 * calls, and logout and onRequest use the stored name to reach the same handler.
 */
package nl.zenvaro.securityfilter;

import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * The SecurityInterface between SecurityFilter and configurable SSO handlers.
 */
public class SecurityInterfaceSSO
  extends SecurityInterface
{
  public static final String        SOURCECODE_VERSION  =  "$Revision: 1.7 $";
  static Logger log4j  =  Logger.getLogger ( SecurityInterfaceSSO.class.getName() );

  
  /**
   * Keyed by configname; a later entry with the same configname replaces an earlier one, and an
   * entry without configname is stored under the null key, which HashMap accepts.
   */
  private Map<String, SSOHandler>   iSSOHandlers  =  new HashMap<String, SSOHandler> ();
  
  /**
   * Session attribute names and values: the state is VERIFY after an announce and ACTIVE after a
   * successful verify.
   */
  private static String             REQUEST_ID_SSO_CONFIG  =  "SSO_CONFIG";
  private static String             REQUEST_ID_SSO_STATE   =  "SSO_STATE";
  private static String             SSO_STATE_ACTIVE       =  "SSO_ACTIVE";
  private static String             SSO_STATE_VERIFY       =  "SSO_VERIFY";
  private static String             SSO_SAVEDREQUEST       =  "SSO_SAVEDREQUEST";

  /**
   * True replays the saved request by redirect; false reposts it using iHostMap.
   */
  private boolean                   iRedirect = false;
  private Map                       iHostMap  =  new HashMap();

  
  /**
   * Constructor
   *
   * @throws ServletException When an exception occurs.
   */
  public SecurityInterfaceSSO ( ConfigurationProperties  pConfigurationProperties, SecurityFilter pSecurityFilter )
    throws ServletException
  {
    List<Object>  lSSOHandlers =  new ArrayList<Object>();
    // Each grouped entry is a map holding configname and handlerclass, and the whole map becomes
    // that handler's config.
    lSSOHandlers.addAll( pConfigurationProperties.getGroupedCollection( this.getClass().getName()+".sso" ).values() );
    for ( int  i =  0; i < lSSOHandlers.size(); i++ )
    {
      Map lHandlerConfig = (Map)lSSOHandlers.get( i );
      String lHandlerName= (String)lHandlerConfig.get("configname");
      String lHandlerClass= (String)lHandlerConfig.get("handlerclass");
      try
      {
        // A class that is not an SSOHandler fails the cast with a ClassCastException, which
        // escapes unwrapped, unlike the checked errors below.
        SSOHandler lHandler  =  (SSOHandler)this.getClass().getClassLoader().loadClass( lHandlerClass ).newInstance();
        lHandler.setConfig( lHandlerConfig );
        iSSOHandlers.put( lHandlerName, lHandler );
      }
      catch (InstantiationException e)
      {
        throw new ServletException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new ServletException(e);
      }
      catch (ClassNotFoundException e)
      {
        throw new ServletException(e);
      }
    }


    String  lRedirect = pConfigurationProperties.get2( this,"Redirect");
    iRedirect = StringUtil.equalsTrueInSomeForm ( lRedirect );
    if (log4j.isDebugEnabled()) log4j.debug( "Redirect=" +iRedirect);
      
    // A missing, empty or non-numeric count leaves zero mappings; a bad number is only logged.
    int lHostMappings=0;
    try
    {
      String lString = pConfigurationProperties.get2( this,"hostmap");
      if (lString != null && lString.length()>0)
      {
        lHostMappings = Integer.parseInt( lString );
      }
    }
    catch (NumberFormatException e)
    {
      log4j.error(ExceptionUtil.getStacktrace(e));
    }
    
    // Keys are numbered from 1, so hostmap=2 reads hostmap1.from/to and hostmap2.from/to; zero or
    // a negative count reads none.
    for  ( int  i =  1; i <= lHostMappings; i++ )
    {
      String  lFrom = pConfigurationProperties.get2( this,"hostmap"+i+".from");
      String  lTo   = pConfigurationProperties.get2( this,"hostmap"+i+".to");
      iHostMap.put ( lFrom, lTo );
    }
    if (log4j.isDebugEnabled()) log4j.debug( "HostMap=" +iHostMap);
  }

 

  /**
   * Determines whether a user is authenticated.
   * 
   * A request carrying an "ssoconfig" parameter starts an SSO login with the
   * named handler; the following request is verified by that handler.
   */
  public Principal  authenticate ( SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal expiredPrincipal )
    throws ServletException
  {
    HttpSession lSession = pRequest.getSession();
    // An ssoconfig parameter always starts a new login, even when the session is already in VERIFY
    // or ACTIVE; otherwise the stored state decides, and without one null is returned.
    String      lSSOConfig  =  pRequest.getParameter ( "ssoconfig" );
    if (lSSOConfig != null)
    {
      if (log4j.isDebugEnabled()) log4j.debug("SSO LOGIN!");
      SSOHandler  lHandler  =  getSSOHandler ( lSSOConfig );
      if (lHandler == null)
      {
        throw new InvalidParameterException("No SSO handler found for "+lSSOConfig);
      }
      
      // The original request is saved before announce so it can be replayed once verify succeeds,
      // carrying the extra parameter ddservletSkipIpCheck=yes.
      SavedRequest  lSavedRequest =  new SavedRequest ( pRequest );
      lSavedRequest.addAdditionalParameter ( "ddservletSkipIpCheck", "yes" );  // possible hack...
      lSession.setAttribute ( SSO_SAVEDREQUEST, lSavedRequest );
      
      // Ask the handler of this request to do an announce.
      lHandler.announce ( pSecurityFilter, pRequest, pResponse, expiredPrincipal );
      // State is set only after announce returns, so an announce that throws leaves no pending
      // verify.
      lSession.setAttribute ( REQUEST_ID_SSO_STATE, SSO_STATE_VERIFY );
      lSession.setAttribute ( REQUEST_ID_SSO_CONFIG, lSSOConfig );
      return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
    }
    
    
    String lCurrentSSOState  =  (String)lSession.getAttribute ( REQUEST_ID_SSO_STATE );
    if ( lCurrentSSOState != null && 
         SSO_STATE_VERIFY.equals ( lCurrentSSOState )  )
    {
      // Clearing the state first means a failed or throwing verify is not retried: with no state,
      // the next request re-enters SSO only through a new ssoconfig parameter.
      lSession.removeAttribute ( REQUEST_ID_SSO_STATE );
      SavedRequest lSavedRequest =   (SavedRequest)lSession.getAttribute ( SSO_SAVEDREQUEST );
      if ( lSavedRequest == null )
        throw new ServletException ( "SecurityFilterLoginServlet didn't find a saved request" );
      
      lSSOConfig =  (String)lSession.getAttribute ( REQUEST_ID_SSO_CONFIG );
      SSOHandler  lHandler  =  getSSOHandler ( lSSOConfig );
      if (lHandler == null)
      {
        throw new InvalidParameterException("No SSO handler found for "+lSSOConfig);
      }
      
      Principal lPrincipal  =  lHandler.verify ( pSecurityFilter, pRequest, pResponse, expiredPrincipal );
      if ( lPrincipal == null )
      {
        lPrincipal  =  lHandler.handleUnknownPrincipal ( pSecurityFilter, pRequest, pResponse, expiredPrincipal ); 
      }
      
      // AUTHENTICATION_IN_PROGRESS is compared by reference; it and null are passed back unchanged
      // with the state already cleared.
      if (     lPrincipal != null 
           &&  lPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS )
      {
        // With ACTIVE set, a later authenticate call on this session takes the relogin branch
        // instead of returning null.
        lSession.setAttribute ( REQUEST_ID_SSO_STATE, SSO_STATE_ACTIVE );
        SecurityFilter.storePrincipal ( lSession, lPrincipal );
        pSecurityFilter.writeToAccesLog ( pRequest, lPrincipal.getName   (),"login succeeded" );
        SecurityFilter.updateTimestamp    ( lSession );
        // a new session id for the logged in session, which the replayed request carries
        lSavedRequest.setSessionId ( pRequest.changeSessionId () );

        if (iRedirect) 
        {
          if (log4j.isDebugEnabled()) log4j.debug("Redirecting to the orginal "+
                                                  "(prelogin) request...");
          lSavedRequest.redirect( pRequest,pResponse);
        }
        else
        {
          if (log4j.isDebugEnabled()) log4j.debug("Sending the orginal "+
                                                  "(prelogin) request...");
          lSavedRequest.repostRequest( pResponse,iHostMap);
        }
      
        // Even a successful login answers AUTHENTICATION_IN_PROGRESS, because the response now
        // carries the redirect or repost of the saved request.
        return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
      }
      else
      {
        return lPrincipal;
      }        
    }

    else if ( lCurrentSSOState != null && 
              SSO_STATE_ACTIVE.equals ( lCurrentSSOState )  )
    {
      // Already logged in through SSO: announce again and verify on the next request.
      if (log4j.isDebugEnabled()) log4j.debug("SSO RELOGIN!");
      // Reuses the handler name stored at the first login, so a relogin needs no new ssoconfig
      // parameter.
      lSSOConfig =  (String)lSession.getAttribute ( REQUEST_ID_SSO_CONFIG );
      SSOHandler  lHandler  =  getSSOHandler ( lSSOConfig );
      if (lHandler == null)
      {
        throw new InvalidParameterException("No SSO handler found for "+lSSOConfig);
      }
      
      // Ask the handler of this request to do an announce.
      lHandler.announce ( pSecurityFilter, pRequest, pResponse, expiredPrincipal );
      lSession.setAttribute ( REQUEST_ID_SSO_STATE, SSO_STATE_VERIFY );
      lSession.setAttribute ( REQUEST_ID_SSO_CONFIG, lSSOConfig );
      return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
    }
    
    return null;
  }
  
  
  private SSOHandler  getSSOHandler ( String pConfig )
  {
    // A null name returns whatever handler sits under the null key.
    return iSSOHandlers.get( pConfig );
  }
  

  public void  logout ( SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse )
    throws ServletException
  {
    HttpSession lSession = pRequest.getSession();
    // SSO_CONFIG is never removed here, so the handler of the last started login is told about
    // logout even if that login failed.
    String lSSOConfig =  (String)lSession.getAttribute ( REQUEST_ID_SSO_CONFIG );
    SSOHandler  lHandler  =  getSSOHandler ( lSSOConfig );
    if (lHandler != null)
    {
      lHandler.logout ( pSecurityFilter, pRequest, pResponse );
    }
  }


  /**
   * Lets the active SSO handler, if any, update its timeout.
   */
  public void onRequest( SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse )
  {
    HttpSession lSession = pRequest.getSession();
    // Depends only on the stored handler name, not the state, so updateTimeout runs on each call
    // once any SSO login was started in this session.
    String lSSOConfig =  (String)lSession.getAttribute ( REQUEST_ID_SSO_CONFIG );
    SSOHandler  lHandler  =  getSSOHandler ( lSSOConfig );
    if (lHandler != null)
    {
      lHandler.updateTimeout ( pSecurityFilter, pRequest, pResponse );
    }
  }
}
