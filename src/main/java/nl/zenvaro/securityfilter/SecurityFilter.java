package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.servlets.log4j.Log4jServlet;
import nl.zenvaro.util.ArrayUtil;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.ThreadUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Logger;

public class SecurityFilter
  implements Filter
{
  /**
   * RCS revision indicator.
   *
   * @hidden
   */
  public static final String SOURCECODE_VERSION = "$Revision: 1.61 $";
  static Logger log4j = Logger.getLogger (SecurityFilter.class.getName ());
  //constants: session attributes
  /**
   * Session attribute name for timestamp.
   * This is the name of the session attribute in which the timestamp of the last authenticated request is stored.
   */
  public static final String SESSIONATTRIBUTE_TIMESTAMP = SecurityFilter.class.getName () + ".timestamp";
  //constants: misc
  public static final String SESSIONATTRIBUTE_SAVEDREQUEST = SecurityFilter.class.getName () + ".savedrequest";
  /**
   * Single session attribute name for logged in principal.
   * This class stores the currently logged in Principal in the session under this name for later reference by other applications.
   */
  public static final String SESSIONATTRIBUTE_PRINCIPAL = SecurityFilter.class.getName () + ".principal";
  /**
   * Session attribute name for the reason for failing logging in.
   */
  public static final String SESSIONATTRIBUTE_REASON = SecurityFilter.class.getName () + ".reason";
  /**
   * Session attribute name to identify which interface was successful.
   */
  public static final String SESSIONATTRIBUTE_INTERFACE_ID = SecurityFilter.class.getName () + ".interface_id";
  /**
   * Principal to signal to the SecurityFilter that authentication is going on.
   * If a security interface returns this principal from its authenticate method then the SecurityFilter will not call the onRequest and it will not push the request up the filter chain. The consequence is that a successful authentication process should at some point call the authenticate method again.
   */
  public static final Principal AUTHENTICATION_IN_PROGRESS = new SecurityFilterPrincipal ("AUTHENTICATION_IN_PROGRESS", null);
  public static final Principal ALLOW_REQUEST_WITHOUT_AUTHENTICATION = new SecurityFilterPrincipal ("ALLOW_REQUEST_WITHOUT_AUTHENTICATION", null);
  //other privates
  private String iApplicationName = null;
  protected ConfigurationProperties iConfigurationProperties = null;
  private int iTimeout = 10 * 60;
  private String iAccessLogSql = null;
  private String iAccessLogJdbcPoolname = null;
  private List iNoLogin = new ArrayList ();
  private String iInterface = null;
  private int iMinDuration = 1000;
  private List iLogParameters = new ArrayList ();
  //privates for interfaces
  private SecurityInterface[] iSecurityInterfaces = null;

  public void init (FilterConfig pFilterConfig)
    throws ServletException
  {
    if (log4j.isInfoEnabled ())
    {
      log4j.info ("Initializing SecurityFilter...");
    }
    if (pFilterConfig.getInitParameter ("ConfigurationProperties.ApplicationName") != null)
    {
      //this should be done via ConfigurationPropertiesFilter
      ServletException lServletException = new ServletException ("ConfigurationProperties.ApplicationName is specified in the web.xml. Please use the ConfigurationPropertiesFilter.");
      log4j.error (lServletException);
      throw lServletException;
    }
    iInitialized = false;
  }

  volatile boolean iInitialized = false;

  protected void initialize ()
    throws ServletException
  {
    if (log4j.isInfoEnabled ())
    {
      log4j.info ("Delayed initializing SecurityFilter...");
    }
    iInitialized = true;

    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("Setting up configuration properties...");
    }
    iConfigurationProperties = ConfigurationProperties.get ();
    iInterface = iConfigurationProperties.get2 (SecurityFilter.class, "Interface");
    if (iInterface == null)
    {
      iInterface = "Parameter,SSO,Digest,Basic,Form";
    }
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("Interface=" + iInterface);
    }
    List<SecurityInterface> lSecurityInterfaces = new ArrayList<SecurityInterface> ();
    String[] lInterfaces = StringUtil.tokenizeDelimitedToArray (iInterface, ",");
    for (int i = 0; i < lInterfaces.length; i++)
    {
      if ("parameter".equalsIgnoreCase (lInterfaces[i].trim ()))
      {
        lSecurityInterfaces.add (new SecurityInterfaceParameter (iConfigurationProperties, this));
      }
      if ("sso".equalsIgnoreCase (lInterfaces[i].trim ()))
      {
        lSecurityInterfaces.add (new SecurityInterfaceSSO (iConfigurationProperties, this));
      }
      if ("digest".equalsIgnoreCase (lInterfaces[i].trim ()))
      {
        lSecurityInterfaces.add (new SecurityInterfaceDigest (iConfigurationProperties, this));
      }
      if ("basic".equalsIgnoreCase (lInterfaces[i].trim ()))
      {
        lSecurityInterfaces.add (new SecurityInterfaceBasic (iConfigurationProperties, this));
      }
      if ("form".equalsIgnoreCase (lInterfaces[i].trim ()))
      {
        lSecurityInterfaces.add (new SecurityInterfaceForm (iConfigurationProperties, this));
      }
    }
    iSecurityInterfaces = lSecurityInterfaces.toArray (new SecurityInterface[0]);
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("SecurityInterfaces=" + ArrayUtil.toString (iSecurityInterfaces));
    }

    try
    {
      String lString = iConfigurationProperties.get2 (this,"Timeout");
      if (lString != null && lString.length () > 0)
      {
        iTimeout = Integer.parseInt (lString);
      }
      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("Timeout=" + iTimeout);
      }
      
      lString = iConfigurationProperties.get2 (this,"MinDuration");
      if (lString != null && lString.length () > 0)
      {
        iMinDuration = Integer.parseInt (lString);
      }
      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("MinDuration=" + iMinDuration);
      }
    }
    catch (NumberFormatException lException)
    {
      log4j.error (ExceptionUtil.getStacktrace (lException));
    }

    iNoLogin.addAll (iConfigurationProperties.getGroupedCollection (getClass ().getName () + ".nologin")
        .values ());
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("NoLogin=" + iNoLogin);
    }
    iAccessLogSql = iConfigurationProperties.get2 (this, "accessLogSql");
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("AccessLogSql=" + iAccessLogSql);
    }
    iAccessLogJdbcPoolname = iConfigurationProperties.get2 (this, "accessLogJdbcPoolname");
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("AccessLogJdbcPoolname=" + iAccessLogJdbcPoolname);
    }
    iLogParameters.addAll (iConfigurationProperties.getGroupedCollection (getClass ().getName () + ".logParameters")
        .values ());
  }

  public void doFilter (ServletRequest pRequest, ServletResponse pResponse, FilterChain pFilterChain)
    throws ServletException
  {
    Log4jServlet.setNDC (pRequest);
    
		synchronized (this)
		{
			if (!iInitialized)
			{
			  initialize ();
	      iInitialized = true;
			}
		}
		long lStartTime = System.currentTimeMillis ();
		
    try
    {
      if (pRequest instanceof HttpServletRequest && pResponse instanceof HttpServletResponse)
      {
        //declarations
        HttpServletRequest lRequest = (HttpServletRequest) pRequest;
        lRequest = new RequestWrapper (lRequest);
        HttpServletResponse lResponse = (HttpServletResponse) pResponse;
  
        InitServlet.setNDC (lRequest);
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("=============================");
        }
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("filtering request: " + lRequest.getMethod () + " " + lRequest.getRequestURL () + " / "
              + CollectionUtil.toString (lRequest.getParameterMap ()));
        }
  
        HttpSession lSession = lRequest.getSession ();
        if (lSession == null)
        {
          throw new ServletException ("SecurityFilter didn't find a session");
        }
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("sessionid=" + lRequest.getSession ().getId ());
        }
        SecurityFilterPrincipal lLoggedInPrincipal = (SecurityFilterPrincipal) getPrincipal (lRequest);
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("currently logged in user = " + lLoggedInPrincipal);
        }
        //a file upload of a logged in user passes the filter without going through the security interfaces
        boolean lMultiPart = false;
        try
        {
          lMultiPart = FileUpload.isMultipartContent (lRequest);
        }
        catch (NoClassDefFoundError lException)
        {}
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("MultiPart = " + lMultiPart);
        }
        if (lMultiPart)
        {
          if (log4j.isDebugEnabled ())
          {
            log4j.debug ("This is a multipart message, probably a file upload, skipping the security interfaces");
          }
          Calendar lUploadTimestamp = (Calendar) lSession.getAttribute (SESSIONATTRIBUTE_TIMESTAMP);
          Calendar lUploadTimeoutTimestamp = new GregorianCalendar ();
          lUploadTimeoutTimestamp.add (Calendar.SECOND, (-1) * iTimeout);
          if (lLoggedInPrincipal == null || lUploadTimestamp == null || !lUploadTimestamp.after (lUploadTimeoutTimestamp))
          {
            throw new ServletException ("Authentication not possible");
          }
          try
          {
            if (log4j.isDebugEnabled ())
            {
              log4j.debug ("pushing request up the chain");
            }
            pFilterChain.doFilter (lRequest, lResponse);
            if (log4j.isDebugEnabled ())
            {
              log4j.debug ("request is back from the chain");
            }
          }
          catch (IOException lException)
          {
            throw new ServletException (lException);
          }
          return;
        }
  
        //NoLogin
        for (int i = 0; i < iNoLogin.size (); i++)
        {
    	    String lUrlPattern = (String) ((Map) iNoLogin.get (i)).get ("urlpattern");
    	    Pattern lPattern = Pattern.compile (lUrlPattern);
    	    String lUrl = lRequest.getRequestURL () + (lRequest.getQueryString () == null ? "" : "?" + lRequest.getQueryString ());
    	    Matcher lMatcher = lPattern.matcher (lUrl);
    	    if (! lMatcher.matches ())
    	    {
    	    	if (log4j.isDebugEnabled ())
    	    	{
    	    		log4j.debug ("Not matched nologin: " + lUrlPattern + " vs " + lUrl);
    	    	}
    	    	continue;
    	    }
    	    if (log4j.isDebugEnabled ())
    	    {
    	    	log4j.debug ("Matched nologin: " + lUrlPattern + " vs " + lUrl);
    	    }
          try
          {
            String lPage = (String) ((Map) iNoLogin.get (i)).get ("goto");
            if (log4j.isDebugEnabled ())
            {
              log4j.debug ("No login forwarding to " + lPage);
            }
            ServletUtil.setNoCache (lResponse);
            lRequest.getRequestDispatcher (lPage).forward (lRequest, lResponse);
          }
          catch (IOException lException)
          {
            throw new ServletException (lException);
          }
          return;
        }
  
        //logout?
        if (lRequest.getParameter ("logout") != null)
        {
          Integer lInterfaceId = (Integer) lSession.getAttribute (SESSIONATTRIBUTE_INTERFACE_ID);
          if (lInterfaceId != null)
          {
            iSecurityInterfaces[lInterfaceId.intValue ()].logout (this, lRequest, lResponse);
          }
          try
          {
            lSession.invalidate ();
          }
          catch (IllegalStateException lException)
          {
            //the interface's logout has ended the session already
          }
          return;
        }
  
        Calendar lTimestamp = (Calendar) lSession.getAttribute (SESSIONATTRIBUTE_TIMESTAMP);
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("timestamp in session=" + CalendarUtil.quickFormatCalendar (lTimestamp) + " under " + SESSIONATTRIBUTE_TIMESTAMP);
        }
        Calendar lTimeoutTimestamp = new GregorianCalendar ();
        lTimeoutTimestamp.add (Calendar.SECOND, (-1) * iTimeout);
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("treshhold timestamp=" + CalendarUtil.quickFormatCalendar (lTimeoutTimestamp));
        }
  
        Principal lPrincipal = null;
        if (lTimestamp != null && lTimestamp.after (lTimeoutTimestamp))
        {
          lPrincipal = lLoggedInPrincipal;
        }
  
        writeToAccesLog ((HttpServletRequest) pRequest, lPrincipal == null ? "" : lPrincipal.getName (), lRequest.getServletPath ());
  
        //if no user is logged on, then check whether there is any means to do so
        Principal lReturnedPrincipal = null;
        if (lPrincipal == null)
        {
          String lForcedSecurityInterface = lRequest.getParameter ("_kpsecfil");
          if (log4j.isDebugEnabled ())
          {
            log4j.debug ("_kpsecfil parameter=" + lForcedSecurityInterface);
          }
  
          for (int i = 0; lReturnedPrincipal == null && i < iSecurityInterfaces.length; i++)
          {
            //ability to force on which security interface the authentication should be attempted
            if (StringUtil.isNotEmpty (lForcedSecurityInterface)
                && !lForcedSecurityInterface.equals (iSecurityInterfaces[i].getClass ().getSimpleName ()))
            {
              if (log4j.isDebugEnabled ())
              {
                log4j.debug ("Skipping " + iSecurityInterfaces[i].getClass ().getSimpleName ()
                    + " because it does not match the _kpsecfil parameter");
              }
              continue;
            }
            if (log4j.isDebugEnabled ())
            {
              log4j.debug ("Attempt authentication on " + iSecurityInterfaces[i]);
            }
            lReturnedPrincipal = iSecurityInterfaces[i].authenticate (this, lRequest, lResponse, lLoggedInPrincipal);
            if (lReturnedPrincipal != null)
            {
              lSession.setAttribute (SESSIONATTRIBUTE_INTERFACE_ID, Integer.valueOf (i));
            }
          }
          if (log4j.isDebugEnabled ())
          {
            log4j.debug ("Returned principal: " + lReturnedPrincipal);
          }
          
          lPrincipal = lReturnedPrincipal;
          
          if (lReturnedPrincipal instanceof ResponseCompletePrincipal)
          {
          	lPrincipal = ((ResponseCompletePrincipal)lReturnedPrincipal).getPrincipal ();
          }
          
          //Sleep procedure
          if (iMinDuration > 0)
          {
          	long lRemainingDuration = iMinDuration - (System.currentTimeMillis () - lStartTime);
          	if (log4j.isDebugEnabled ())
          	{
          		log4j.debug ("RemainingDuration=" + lRemainingDuration);
          	}
          	if (lRemainingDuration > 0)
          	{
              if (log4j.isDebugEnabled ())
              {
              	log4j.debug ("Sleeping " + lRemainingDuration + "ms to fullfill MinDuration of " + iMinDuration + "ms");
              }
          		ThreadUtil.sleep (lRemainingDuration);
              if (log4j.isDebugEnabled ())
              {
              	log4j.debug ("Resuming after MinDuration sleep");
              }
          	}
          }
          
          if (lPrincipal == AUTHENTICATION_IN_PROGRESS || (lPrincipal == null && lReturnedPrincipal != null))
          {
            //in progress, or an interface has sent the response of a failed login itself
            return;
          }
          if (lPrincipal == null)
          {
            // authentication problems. Not possible to login
            throw new ServletException ("Authentication not possible");
    			}
          if (lPrincipal != ALLOW_REQUEST_WITHOUT_AUTHENTICATION)
          {
	          storePrincipal (lSession, lPrincipal);
	          writeToAccesLog (lRequest, lPrincipal.getName (), "login succeeded");
	          //a new session id for the logged in session
	          lRequest.changeSessionId ();
          }
        }
        //lPrincipal is not null
        if (lPrincipal != ALLOW_REQUEST_WITHOUT_AUTHENTICATION)
        {
	        //update the timestamp
	        updateTimestamp (lSession);
        }
  
        if (lReturnedPrincipal instanceof ResponseCompletePrincipal)
        {
          //an interface has sent the response itself
          return;
        }
        //perhaps anything to do while the user is logged on
        try
        {
          //Invoke
          onRequest (lSession, lRequest, lResponse);
          //Push the request up the filter chain
          if (log4j.isDebugEnabled ())
          {
            log4j.debug ("pushing request up the chain");
          }
          pFilterChain.doFilter (lRequest, lResponse);
          if (log4j.isDebugEnabled ())
          {
            log4j.debug ("request is back from the chain");
          }
        }
        catch (IOException lException)
        {
          throw new ServletException (lException);
        }
      }
      else
      {
        throw new ServletException ("SecurityFilter protects only HTTP resources");
      }
    }
    catch (RuntimeException t)
    {
      log4j.error (ExceptionUtil.describe (t));
      throw t;
    }
  }

  public void destroy ()
  {}

  public Principal authenticate (HttpServletRequest pRequest, String pUsername, String pCredentials, String pContext)
    throws ServletException
  {
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("Always authenticate");
    }
    return new SecurityFilterPrincipal (pUsername, pContext);
  }

  public String getPassword (HttpServletRequest pRequest, String pUsername, String pContext)
    throws ServletException
  {
    return null;
  }

  /**
   * Get the reason why a user is not logged in or where the problem is.
   * The reason is read from the session attribute SESSIONATTRIBUTE_REASON.
   * @param pRequest a HttpServletRequest
   * @return a human readable String reason
   */
  public static String getReason (HttpServletRequest pRequest)
  {
    return (String) pRequest.getSession ().getAttribute (SESSIONATTRIBUTE_REASON);
  }

  /**
   * Get the Principal of the currently logged in user.
   * Outside or after (e.g. in a servlet) the filter is the logged in Principal returned.
   * @param pRequest a HttpServletRequest
   * @return a Principal
   */
  public static Principal getLoggedInPrincipal (HttpServletRequest pRequest)
  {
    return (Principal) pRequest.getSession ().getAttribute (SESSIONATTRIBUTE_PRINCIPAL);
  }

  private static Principal getPrincipal (HttpServletRequest pRequest)
  {
    return (Principal) pRequest.getSession ().getAttribute (SESSIONATTRIBUTE_PRINCIPAL);
  }

  /**
   * Wraps a HttpServletRequest.
   * In order to make the getUserPrincipal to return the Principal known to the SecurityFilter, this class returns the Principal stored in the session by the SecurityFilter.
   */
  private class RequestWrapper
    extends HttpServletRequestWrapper
  {
    public RequestWrapper (HttpServletRequest pActualRequest)
    {
      super (pActualRequest);
      iActualRequest = pActualRequest;
    }

    HttpServletRequest iActualRequest = null;

    public Principal getUserPrincipal ()
    {
      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("getUserPrincipal uses KPSecurityFilter: " + getPrincipal (iActualRequest));
      }

      return getPrincipal (iActualRequest);
    }
  }
  
  /**
   * Compound Principal used by interfaces to control the filter to send the response themselves.
   * A SecurityInterface can if it wants to complete the request-response cycle return a ResponseCompletePrincipal. This principal is a wrapper around an original Principal that SecurityFilter uses. This is the Principal that will be put in the session in case of successful authentication.
   * Use this Principal also for not successful authentication. In other words: use this principal to control the filter to stop the doFilter method and not call the next doFilter method.
   */
  public class ResponseCompletePrincipal implements Principal
  {
    public ResponseCompletePrincipal (Principal pPrincipal)
    {
      iPrincipal = pPrincipal;
    }
    public Principal getPrincipal ()
    {
      return iPrincipal;
    }
    Principal iPrincipal = null;
    public String getName ()
    {
    	return iPrincipal == null ? null : iPrincipal.getName ();
    }
  }

  //Implementation of onRequest
  public void onRequest (HttpSession pSession, HttpServletRequest pRequest, HttpServletResponse pResponse)
  {
    Integer lInterfaceId = (Integer) pSession.getAttribute (SESSIONATTRIBUTE_INTERFACE_ID);
    if (lInterfaceId != null)
    {
      iSecurityInterfaces[lInterfaceId.intValue ()].onRequest (this, pRequest, pResponse);
    }
  }
    
  /**
   * Write an log entry to the accesslog db table.
   * 
   * The table is used for non-file logging and notifications.
   * The SQL and the JDBC pool name are read from the configuration properties; nothing is written when either is missing.
   * @param pRequest is java.servlet.http.HttpServletRequest
   */
  public void writeToAccesLog (HttpServletRequest pRequest, String pUsername, String pAction)
  {
    if (iAccessLogSql == null || iAccessLogJdbcPoolname == null ) return;
    ObjectPool lConnectionObjectPool = null;
    Connection lConnection = null;
	 
    HttpSession lSess = pRequest.getSession (false);
    try
    {
      Object[] lLogParameters = new Object[4 + iLogParameters.size ()];
      lLogParameters[0] = ""+pUsername;
      lLogParameters[1] = "";
      lLogParameters[2] = "";
      if (lSess != null)          {
        lLogParameters[1] = lSess.getId ();
        if (lSess.getAttribute ("cuserrole") != null)
        {
          lLogParameters[2] = lSess.getAttribute ("cuserrole").toString ();
        }
      }
      if ( pRequest.getHeader ("referer") != null )
      {
        lLogParameters[3] = pRequest.getHeader ("referer");   
      }
      else
      lLogParameters[3] = "";
      String lUrlParam = "";
      String lUrlParamDefault = "";
      for (int i = 0; i < iLogParameters.size (); i++)
      {
        lUrlParam = (String) ((Map) iLogParameters.get (i)).get ("UrlParam");
        lUrlParamDefault = (String) ((Map) iLogParameters.get (i)).get ("Default");
        if (lUrlParamDefault.equals ("action"))        
        {        
          lLogParameters[i + 4] = ""+pAction;
        } // end if action
        else 
        {
          lLogParameters[i + 4] = lUrlParamDefault;   
        }
        //check for the possibility to search in multiple parameters
        for (String lParam : lUrlParam.split (","))
        {
          if (pRequest.getParameter (lParam) != null )
          {
            lLogParameters[i + 4] = pRequest.getParameter (lParam);
            break;
          }
          else if (lSess.getAttribute (lParam) != null )
          {
            lLogParameters[i + 4] = lSess.getAttribute (lParam).toString ();    
          }            
        } // end for request or session parameter        
        if (log4j.isDebugEnabled ())
        {
          log4j.debug ("Log Parameter: " + lUrlParam + " value: " +lLogParameters[i + 4].toString ());
        }
      } // end for

      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("obtaining database connection from JdbcPool: " + iAccessLogJdbcPoolname);
      }
      lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool (pRequest, iAccessLogJdbcPoolname, iApplicationName);
      lConnection = (Connection) lConnectionObjectPool.borrowObject ();
      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("Writing an entry to the accesslog table: " + iAccessLogSql);
      }
      JdbcUtil.execute (lConnection, iAccessLogSql, lLogParameters);
      lConnection.commit ();
    }
    catch (SQLException pEx)
    {
      log4j.error (ExceptionUtil.describe (pEx));
    }
    finally
    {
      if (log4j.isDebugEnabled ())
      {
        log4j.debug ("returning database connection to from JdbcPool: " + iAccessLogJdbcPoolname);
      }
      lConnectionObjectPool.returnObject (lConnection);
    }
  }

  //(end of) access log method
  //EXTERNAL METHODS
  public static void emulateLogin (HttpSession pSession, String pUsername)
  {
    emulateLogin (pSession, pUsername, null);
  }

  public static void emulateLogin (HttpSession pSession, String pUsername, String pContext)
  {
    storePrincipal (pSession, new SecurityFilterPrincipal (pUsername, pContext));
    updateTimestamp (pSession);
  }

  public static void storePrincipal (HttpSession pSession, String pUsername)
  {
    storePrincipal (pSession, pUsername, null);
  }

  public static void storePrincipal (HttpSession pSession, String pUsername, String pContext)
  {
    storePrincipal (pSession, new SecurityFilterPrincipal (pUsername, pContext));
  }

  public static void storePrincipal (HttpSession pSession, Principal pPrincipal)
  {
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("Storing the principal: " + pPrincipal.getName ());
    }
    pSession.setAttribute (SESSIONATTRIBUTE_PRINCIPAL, pPrincipal);
  }

  public static void updateTimestamp (HttpSession pSession)
  {
    Calendar lNewTimestamp = new GregorianCalendar ();
    if (log4j.isDebugEnabled ())
    {
      log4j.debug ("Setting the timestamp: " + CalendarUtil.quickFormatCalendar (lNewTimestamp));
    }
    pSession.setAttribute (SESSIONATTRIBUTE_TIMESTAMP, lNewTimestamp);
  }

  public static void logout (HttpServletRequest pRequest)
  {
    HttpSession lSession = pRequest.getSession ();
    lSession.removeAttribute (SESSIONATTRIBUTE_PRINCIPAL);
    lSession.removeAttribute (SESSIONATTRIBUTE_TIMESTAMP);
    lSession.removeAttribute (SESSIONATTRIBUTE_SAVEDREQUEST);
  }
}
