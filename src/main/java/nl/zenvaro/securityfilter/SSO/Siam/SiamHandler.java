package nl.zenvaro.securityfilter.SSO.Siam;

import java.io.IOException;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOContext;
import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterPrincipal;
import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

public abstract class SiamHandler
	extends SSOHandler
{

	public static final String SOURCECODE_VERSION =
		"$Revision: 1.1 $";

	// ----------------------------------- [ Member variables ] ---

	private static Logger log4j;
	static
	{
		log4j = Log4jUtil.createLogger();
	}

	static final String SIAM_CONTEXT = "SIAM_CONTEXT";
	static final String SESSION_ATTRIBUTE_SIAM_USER = "SIAM_USER";
	protected static final String SESSION_ATTRIBUTE_SSO_CONTEXT = "SSO_CONTEXT";
	static final String SIAM_TIMESTAMP = "SIAM_TIMESTAMP";
	static final String GZM_SIGNUP = "GZM_SIGNUP"; // True of False
	static final String GZM_AUTH_CODE = "GZM_AUTH_CODE";

	static final String GZM_SSO_ROLE = "GZM_SSO_ROLE";

	static final String GZM_STORED_PRINCIPAL = "GZM_STORED_PRINCIPAL";

	static final String GZM_ON_ERROR = "GZM_ON_ERROR";

	// ignore request if user is active
	static final long MINUTE5INMILISEC = 5l * 60l * 1000l;

	private String iSharedSecret = null;
	private String iASelectServer = null;
	private String iAppId = null;
	private String iAppUrl = null;
	private String iProtocol = null;
	private String iHost = null;
	private int iPort = 0;
	private String iPath = null;

	private String iOnUnkownUser = null;
	private String iOnSignUp = null;
	private String iOnError = null;

	private String iJdbcPoolName = null;
	/**
	 * Records the pool each borrowed connection came from, so releaseConnection can return it
	 * there. The map is synchronized because every call on this handler shares it.
	 */
	private final Map<Connection, ObjectPool<Connection>>iConnectionToPool =
		Collections.synchronizedMap
			(new HashMap<Connection, ObjectPool<Connection>>());

	/**
	 * Abstract method to retrieve the end user from the http request
	 * 
	 * @param httpUser :
	 *            the User ID extracted from the HTTP request
	 * @param siamCtx :
	 *            the SSO context
	 * @return : the User ID as String .
	 */
	protected abstract String getUser(String httpUser, SSOContext siamCtx);

	protected abstract Role getRole(SSOContext siamCtx);

	/**
	 * This method should retrieve the user's ID based on the principal, role
	 * and the connection to the database.
	 * 
	 * @param httpSession
	 * @param con
	 *            : The connection to the database
	 * @param httpUser
	 *            : The Principal
	 * @param role
	 *            : the role
	 * @return the user ID as String
	 * @throws ServletException
	 */

	protected abstract String getExtUserID(HttpSession httpSession,
		Connection con, String httpUser,
		Role role) throws ServletException;

	/**
	 * Loads the SIAM configuration. The additional parameters are:<br>
	 * Parameter service.Handler.SharedSecret : siam secret key<br>
	 * Parameter service.Handler.aSelectServer : siam server url<br>
	 * Parameter service.Handler.ApllicationURL : siam server loginpage url<br>
	 * Parameter service.Handler.ApplicationID : siam server application id<br>
	 * Parameter service.Handler.Protocol : siam server protocol<br>
	 * Parameter service.Handler.Host : siam server host<br>
	 * Parameter service.Handler.Port : siam server port<br>
	 * Parameter service.Handler.Path : siam server path<br>
	 * Parameter service.Handler.JdbcPoolName : JDBC Poolname<br>
	 * Parameter service.Handler.OnSignUp : Webapp resource to load on signup<br>
	 * Parameter service.Handler.OnError : Webapp resource to load on error<br>
	 * Parameter service.Handler.OnUnkownUser : Webapp resource to load on
	 * unknown user <br>
	 */
	@Override
	public void setConfig(Map<String, String> config)
	{
		logDebug("Loading configuration file...");
		// The base configuration is loaded first; the SIAM keys below are read from the same map.
		super.setConfig(config); // load basic config
		iSharedSecret = config.get("SharedSecret");
		iASelectServer = config.get("aSelectServer");
		iAppId = config.get("ApplicationID");
		iAppUrl = config.get("ApllicationURL");
		iProtocol = config.get("Protocol");
		iHost = config.get("Host");

		// A missing or non-numeric Port makes Integer.parseInt throw. The error is logged, and
		// iPort keeps its previous value, which is 0 on first load.
		String port = config.get("Port");
		try
		{
			iPort = Integer.parseInt(port);
		}
		catch (NumberFormatException lException)
		{
			log4j.error(ExceptionUtil.getStacktrace(lException));
		}

		iPath = config.get("Path");
		iJdbcPoolName = config.get("JdbcPoolName");
		iOnUnkownUser = config.get("OnUnkownUser");
		iOnSignUp = config.get("OnSignUp");
		iOnError = config.get("OnError");

		if (log4j.isDebugEnabled())
		{
			log4j.debug("SharedSecret=" + iJdbcPoolName);
			log4j.debug("aSelectServer=" + iASelectServer);
			log4j.debug("ApplicationID=" + iAppId);
			log4j.debug("ApllicationURL=" + iAppUrl);
			log4j.debug("Protocol=" + iProtocol);
			log4j.debug("Host=" + iHost);
			log4j.debug("Port(String)=" + port);
			log4j.debug("Port(Integer)=" + iPort);
			log4j.debug("Path=" + iPath);
			log4j.debug("JdbcPoolName=" + iJdbcPoolName);
			log4j.debug("OnUnkownUser=" + iOnUnkownUser);
			log4j.debug("OnSignUp=" + iOnSignUp);
			log4j.debug("OnError=" + iOnError);
		}

		logDebug("Configuration file loaded.");
	}

	/**
	 * First call to announce Siam Server. Call redirects uses to the siam
	 * server.
	 * 
	 * @param pSecurityFilter
	 *            the security filter that makes the call
	 * @param pRequest
	 *            the HTTP Servlet request
	 * @param pResponse
	 *            the HTTP Servlet response
	 * @param expiredPrincipal
	 *            the expired Principal
	 */
	@Override
	public void announce(SecurityFilter pSecurityFilter,
		HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		Principal expiredPrincipal)
		throws ServletException
	{
		logDebug("Announcing...");

		// be sure a session is available
		HttpSession lSess = pRequest.getSession();
		// OnError is copied into the session on every announce.
		lSess.setAttribute(GZM_ON_ERROR, this.iOnError);

		// storing the auth code
		String lAuthCode = pRequest.getParameter("authcode");
		// A request with an authcode starts a signup. Every announce without one resets the flag
		// to "false", so a signup from an earlier announce does not carry over.
		if (lAuthCode != null)
		{
			lSess.setAttribute(GZM_SIGNUP, "true");
			lSess.setAttribute(GZM_AUTH_CODE, lAuthCode);
			log4j.info("Got sign-up code.");
		}
		else
		{
			lSess.setAttribute(GZM_SIGNUP, "false");
		}
		logDebug("GZM_SIGNUP=" + lSess.getAttribute(GZM_SIGNUP));

		// generate configuraton object
		ServerSettingsBean serverSettings = new ServerSettingsBean();
		serverSettings.setHost(iHost);
		serverSettings.setPath(iPath);
		serverSettings.setPort(iPort);
		serverSettings.setProtocol(iProtocol);

		SSOContext siamCtx =
			createTheSiamClientContext(
				serverSettings,
				iSharedSecret,
				iASelectServer,
				iAppUrl,
				iAppId);
		logDebug("Announcing SSO to SIAM server");

		// The announce fills the RID into siamCtx. The context is stored in the session before the
		// redirect, because verify runs on a later request and requires it.
		String lRedirectUrl = siamClientAnnounce(siamCtx);
		logDebug("Announce returned RID: " + siamCtx.getRID());
		logDebug("Redirecting user to:" + lRedirectUrl);

		// store the SSO Context to session.
		lSess.setAttribute(SIAM_CONTEXT, siamCtx);

		try
		{
			// A failed redirect is logged and rethrown as ServletException; the context is already
			// stored in the session at that point.
			pResponse.sendRedirect(lRedirectUrl);
		}
		catch (IOException ioe)
		{
			log4j.error("Could not redirect user to SSO login", ioe);
			throw new ServletException(
				"Could not redirect user to SSO login",
				ioe);
		}

		logDebug("Finished announcing.");
	}

	/**
	 * helper method for announce Employ SSOClient object to announce the Client
	 * application and send redirection to SSO browser (SIAM) .The method:
	 * <li>calls SSOClient.announce()<br>
	 * <li>return ClientContext.UrlReturned<br>
	 * <li>report error by calling SSOClient.claimError(siamCtx)<br>
	 * 
	 * @param siamCtx
	 * @return : return the url
	 */
	public abstract String siamClientAnnounce(SSOContext siamCtx);

	/**
	 * Employee SSOClient object to verify the credential the method:
	 * <li>call SSOClient.Verify<br>
	 * 
	 * @param siamCtx
	 * @return
	 */
	public abstract String siamClientVerify(SSOContext siamCtx);

	/**
	 * Employee SSOClient to logout from the SIAM server the method:
	 * <li>call SSOClient.logout<br>
	 * 
	 * @param siamCtx
	 */
	public abstract void siamClientLogout(SSOContext siamCtx);

	/**
	 * Employee SSOClient to update the timeout period in the SIAM server
	 * 
	 * @param siamCtx
	 */
	public abstract void siamClientResetTimeout(SSOContext siamCtx);

	public abstract SSOContext createTheSiamClientContext(
		ServerSettingsBean serverSettings,
		String pSharedSecret,
		String pASelectServer,
		String pAppUrl,
		String pAppId);

	/**
	 * Second call to starts after redirection to Siam server and checks the
	 * credentials.
	 * 
	 * @return the principal
	 */
	@Override
	public Principal verify(SecurityFilter pSecurityFilter,
		HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		Principal expiredPrincipal)
		throws ServletException
	{
		SSOContext siamCtx; // the context of the SIAM connection
		String user; // the userID used by the application
		logDebug("Verifying...");
		// verify needs the context stored by announce in the same session; without it, it throws
		// instead of asking SIAM.
		HttpSession lSess = pRequest.getSession();

		// additional authenticate check
		if (lSess.getAttribute(SIAM_CONTEXT) == null)
		{
			log4j.error("Verify Single Sign On without Siam Context.");
			throw new ServletException(
				"Verify Single Sign On without Siam Context.");
		}

		// login to the SIAM service.
		siamCtx = getSSOContextFromSession(lSess);
		// get credentials, so we can use them to auth. with SIAM.
		if (pRequest.getParameter("aselect_credentials") == null)
		{
			log4j.error("Verify Single Sign On got no credentials from siam.");
			throw new ServletException(
				"Verify Single Sign On  got no credentials from siam.");
		}

		// The credentials come from the aselect_credentials request parameter; they are checked
		// above to be present.
		siamCtx.setCredentials(pRequest.getParameter("aselect_credentials"));

		// verify the credentials with aselect.
		user = siamClientVerify(siamCtx);

		// remember the time this happened / updte usage timestamp
		updateTimestamp(lSess);

		// fetch from DB/cache, set in the security filter,
		// check in web.xml with role-def. logged-in user
		try
		{
			// The usage timestamp is already set at this point, even if authentication fails. This
			// starts the five-minute window used by updateTimeout.
			return authenticate(pRequest, pResponse, user);
		}
		finally
		{
			logDebug("Finished verifying...");
		}
	}

	@Override
	public Principal handleUnknownPrincipal(SecurityFilter pSecurityFilter,
		HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		Principal expiredPrincipal)
		throws ServletException
	{
		logDebug("Handling unknown principal...");
		try
		{
			// The reason is put in the session before the forward, so it is in place when the
			// OnUnkownUser resource handles the request.
			pRequest.getSession().setAttribute(
				SecurityFilter.SESSIONATTRIBUTE_REASON,
				"BSN not found");
			logDebug("Forwarding to OnUnkownUser:"
				+ this.iOnUnkownUser);
			pRequest.getRequestDispatcher(this.iOnUnkownUser).forward(
				pRequest,
				pResponse);
		}
		catch (IOException e)
		{
			throw new ServletException(e);
		}
		logDebug("Unknown principle handled.");
		// The forward has produced the response, so the filter is told authentication is still in
		// progress.
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	/**
	 * Have this implementation logout of the SIAM server.
	 * 
	 * @param pRequest
	 *            the request
	 * @param pResponse
	 *            the response
	 * @throws ServletException
	 *             Thrown if the siam callin went wrong
	 */
	@Override
	public void logout(SecurityFilter pSecurityFilter,
		HttpServletRequest pRequest,
		HttpServletResponse pResponse)
		throws ServletException
	{
		logDebug("Logging out...");
		HttpSession lSess = pRequest.getSession();
		try
		{
			SSOContext siamCtx;

			if (lSess.getAttribute(SIAM_CONTEXT) == null)
			{
				log4j.error("Logout Single Sign On without Siam Context.");
				throw new ServletException(
					"Logout Single Sign On without Siam Context.");
			}

			siamCtx = getSSOContextFromSession(lSess);
			this.siamClientLogout(siamCtx);
			logDebug("Logged out of Siam client.");
		}
		finally
		{
			// The session is invalidated even when the context is missing or the SIAM logout
			// throws.
			lSess.invalidate();
			logDebug("Session invalided.");
		}
	}

	@Override
	public void updateTimeout(SecurityFilter pSecurityFilter,
		HttpServletRequest pRequest,
		HttpServletResponse pResponse)
	{
		logDebug("Updating timeout...");
		HttpSession lSess = pRequest.getSession();
		// A session that holds no SIAM context leaves siamCtx null.
		SSOContext siamCtx = null;
		try
		{
			siamCtx = getSSOContextFromSession(lSess);
		}
		catch (ServletException lException)
		{
		}

		if (siamCtx == null)
		{
			log4j.warn("Update Timeout Single Sign On without Siam Context.");
			return;
		}

		// The SIAM timeout is renewed only when a timestamp exists and at least five minutes
		// (300000 ms) have passed since it was set. For example, a timestamp at 10:00:00 with a
		// request at 10:04:59 gives a delta of 299000, so nothing is sent; at 10:05:00 the reset
		// goes out. Without a timestamp nothing is sent and none is written.
		Calendar lLastTimeStamp = getTimestamp(lSess);
		long lDelta = 0l;
		if (lLastTimeStamp != null)
		{
			Calendar lNow = new GregorianCalendar();
			lDelta = lNow.getTimeInMillis() - lLastTimeStamp.getTimeInMillis();
		}

		/* ignore request if user is active */
		if (lLastTimeStamp != null && lDelta >= MINUTE5INMILISEC)
		{
			// renew timeout on the siam server
			siamClientResetTimeout(siamCtx);
			// Restarting the timestamp here makes the next reset due five minutes after this
			// reset, not five minutes after each request.
			updateTimestamp(lSess);
			logDebug("Timeout updated.");
		}
		else
		{
			logDebug("Timeout updated not necessary.");
		}

	}

	// ----------------------------------------------------------------
	// -- Local methods
	// ----------------------------------------------------------------

	/**
	 * This method will retrieve the user from the request and get an existing
	 * database connection. The connection is passed to the search method and
	 * user to fetch the user ID. Based on the user ID the user's role is set in
	 * the sessions and based on the role.
	 * 
	 * @param httpUser
	 * @return
	 * @throws ServletException
	 */
	Principal authenticate(HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		String httpUser)
		throws ServletException
	{
		logDebug("Authenticating...");

		HttpSession lSess = pRequest.getSession();
		SSOContext siamCtx = getSSOContextFromSession(lSess);
		String user = getUser(httpUser, siamCtx);

		// fetch user id based upon bsn / certificate hash
		logDebug("bsnHash: " + user);
		/**
		 * set the siam user and the user in the session.
		 */
		lSess.setAttribute(SESSION_ATTRIBUTE_SIAM_USER, user);

		Role lRole = getRole(siamCtx);
		logDebug("Role: " + lRole); /** verify the user and set the role */
		lSess.setAttribute(GZM_SSO_ROLE, lRole);
		// try geting a dbconnection and release it in the finally method.
		Connection lConnection = null;

		// ----------------------------------------------------------------
		// -- Get database user principal
		// -- Itentify whether we're dealing with a proper regular user,
		// -- a sign up request or a SIAM error
		// -- set the role which a user may have.
		// --
		// ----------------------------------------------------------------
		try
		{
			// get a connection from the pool.
			lConnection = getConnection(pRequest);
			// getConnection returns null only when no JdbcPoolName is configured.
			if (lConnection == null)
			{
				throw new ServletException("No JDBC Connection");
			}
			// The result is null for an unknown user, AUTHENTICATION_IN_PROGRESS after a forward
			// to signup, or the resolved principal.
			Principal lUserPrincipal =
				getPrincipalToReturnByUserAndRole(
					pRequest, pResponse, lSess, user, lRole, lConnection);

			if (log4j.isDebugEnabled())
			{
				log4j.debug(
					"Check for PRS_SSO update, principal: " + lUserPrincipal
						+ ", princiap is auth_in_progress: "
						+ (lUserPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS)
						+ ", role: " + lRole);
			}

			// Update the PRS_SSO information in the database. but only
			// when not signup
			if (lUserPrincipal != null
				&& lUserPrincipal != SecurityFilter.AUTHENTICATION_IN_PROGRESS
				&& lRole == Role.PATIENT)
			{
				// Only a resolved principal with role PATIENT reaches this update; unknown users
				// and signups skip it.
				updateUserSSO(lConnection, lUserPrincipal.getName(), lSess);
			}

			return lUserPrincipal;
		}
		catch (SQLException sqle)
		{
			throw new ServletException("Could not get JDBC Connection", sqle);
		}
		catch (IOException ioe)
		{
			throw new ServletException("Could not redirect", ioe);
		}
		finally
		{
			// This runs on every exit, including the "No JDBC Connection" throw; a null connection
			// is skipped by releaseConnection.
			releaseConnection(pRequest, lConnection);
			logDebug("Authenticating finished.");
		}

	}

	/**
	 * private method for update the the PRS_PERSOON table for a specific user
	 * and set new SIAM configuration
	 * 
	 * @param pConnection :
	 *            the database connection.
	 * @param pUser :
	 *            the user
	 * @param pSess :
	 *            the HTTP session
	 * @throws ServletException
	 */
	private void updateUserSSO(
		Connection pConnection,
		String pUser,
		HttpSession pSess)
		throws ServletException
	{
		log4j.info("updateUserSSO called for user:" + pUser);
		CallableStatement lUpdateSsoStatement = null;
		try
		{
			String lSsoconfig = pSess.getAttribute("SSO_CONFIG").toString();
			String lUpdateSsoSql =
				"UPDATE PRS_PERSOON SET PRS_SSO=? WHERE PRS_INIT= ?";
			if (log4j.isDebugEnabled())
			{
				log4j.debug("SQL: " + lUpdateSsoSql);
			}
			lUpdateSsoStatement =
				pConnection.prepareCall(lUpdateSsoSql);
			// Parameter 1 is the new PRS_SSO value and parameter 2 the PRS_INIT key of the row.
			lUpdateSsoStatement.setString(1, lSsoconfig);
			lUpdateSsoStatement.setString(2, pUser);
			lUpdateSsoStatement.executeUpdate();
			lUpdateSsoStatement.close();
			pConnection.commit(); // ?? nodig?
		}
		catch (SQLException lException)
		{
			log4j.error("Error updating PRS_SSO for user: " + pUser, lException);
			throw new ServletException(lException);
		}
		finally
		{
			JdbcUtil.close(lUpdateSsoStatement);
		}
		log4j.info("end updateUserSSO");
	}

	private Principal getPrincipalToReturnByUserAndRole(HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		HttpSession pSess,
		String user,
		Role pRole,
		Connection pConnection)
		throws ServletException, IOException
	{
		// check the role i.f.o. is the user a internal or external person
		String externalUserID =
			getExtUserID(pSess, pConnection, user, pRole);
		logDebug("siamUserID: " + externalUserID);

		// announce sets this to "true" when an authcode came in, otherwise "false".
		String lSignUp = (String) pSess.getAttribute(GZM_SIGNUP);
		logDebug("SignUp: " + lSignUp);

		// externalUserID: null when the user doesn't exist in the POP db
		// lSignUp: false when no signUp operation
		if (externalUserID == null
			&& !"true".equals(lSignUp))
		{
			// With no external ID and no signup pending, null reports the user as unknown to the
			// caller.
			return null;
		}

		// Do SSO and signup do signup
		Principal lPrincipal = new SecurityFilterPrincipal(externalUserID, null);

		// In a signup the principal may carry a null name when getExtUserID found no user.
		if (lSignUp.equals("true"))
		{
			return handleSignUp(pRequest, pResponse, lPrincipal, pSess);
		}
		return lPrincipal;
	}

	/**
	 * get the SSOcontext from session
	 * 
	 * @param pSess
	 *            : the http session.
	 * @return: the SSO Context
	 * @throws ServletException
	 */
	protected SSOContext getSSOContextFromSession(HttpSession pSess)
		throws ServletException
	{

		if (pSess.getAttribute(SIAM_CONTEXT) == null)
		{
			logError("Authenticate Single Sign On without Siam Context.");
			throw new ServletException(
				"Authenticate Single Sign On without Siam Context.");
		}
		return (SSOContext) pSess.getAttribute(SIAM_CONTEXT);
	}

	/**
	 * The principal is stored under GZM_STORED_PRINCIPAL before forwarding, so it outlives the
	 * signup page. AUTHENTICATION_IN_PROGRESS is returned because the forward has already produced
	 * the response.
	 */
	protected Principal handleSignUp(HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		Principal pPrincipal,
		HttpSession pSess)
		throws ServletException, IOException
	{
		logDebug("Handling sign up...");
		// store principal so when user completes signup, he is logged on
		pSess.setAttribute(GZM_STORED_PRINCIPAL, pPrincipal);
		// signup
		forwardToSignupPage(pRequest, pResponse);

		logDebug("Sign up handled.");
		return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	}

	private void forwardToSignupPage(HttpServletRequest pRequest,
		HttpServletResponse pResponse)
		throws ServletException, IOException
	{
		logDebug("Forwarding to OnSignUp:" + this.iOnSignUp + "...");
		// This request is the one later handed to the dispatcher, so it must not be null.
		if (pRequest == null)
		{
			throw new ServletException("no request found");
		}
		RequestDispatcher requestDispatcher =
			pRequest.getRequestDispatcher(iOnSignUp);

		if (requestDispatcher == null)
		{
			throw new ServletException("no requestDispatcher found on request");
		}
		requestDispatcher.forward(pRequest, pResponse);
		logDebug("Forwarded.");
		return;

	}

	/**
	 * private method to get a connection from the pool. This method uses the
	 * iConnectionToPool to store the connection found in the on the servlet and
	 * release the connection later on after use.
	 * 
	 * @param pRequest
	 *            : the HTTP request
	 * @return the connection
	 * @throws ServletException
	 * @throws SQLException
	 */
	protected Connection getConnection(HttpServletRequest pRequest)
		throws ServletException, SQLException
	{
		logDebug("Retrieving connection");
		Connection lConnection;
		logDebug("JdbcPool: " + this.iJdbcPoolName);
		if (this.iJdbcPoolName != null)
		{
			logDebug("Using JdbcPool " + this.iJdbcPoolName);
			final ObjectPool<Connection> lConnectionObjectPool =
				JdbcConnectionPoolFactoryServletUtils.getConnectionPool(
					pRequest.getSession().getServletContext(),
					this.iJdbcPoolName);
			lConnection = lConnectionObjectPool.borrowObject();
			// The connection is registered before it is returned, so the finally block in
			// authenticate can give it back.
			iConnectionToPool.put(lConnection, lConnectionObjectPool);
			logDebug("Connection retrieved.");
			return lConnection;
		}
		logDebug("No connection retrieved.");
		return null;
	}

	protected void releaseConnection(HttpServletRequest pRequest,
		Connection pConnection)
	{
		logDebug("Releasing connection...");
		if (iConnectionToPool != null)
		{
			// A connection not in the map, including null, is ignored. Removing the entry in
			// finally drops it even if returnObject throws, so the map does not grow.
			if (iConnectionToPool.containsKey(pConnection))
			{
				try
				{
					// Put the connection back in the pool
					final ObjectPool<Connection> objectPool =
						iConnectionToPool.get(pConnection);
					if (objectPool != null)
					{
						objectPool.returnObject(pConnection);
						logDebug("Connection returned to pool.");
					}
				}
				finally
				{
					iConnectionToPool.remove(pConnection);
				}
			}
		}
	}

	// ----------------------------------- [ Update the Timestamp ] ---

	/**
	 * Update the timestamp of the last usage to be now.
	 */

	public void updateTimestamp(HttpSession pSess)
	{
		logDebug("Updating timestamp...");
		// A new GregorianCalendar holds the current time in the default time zone.
		Calendar lNewTimestamp = new GregorianCalendar();
		logDebug("Setting the timestamp: "
			+ CalendarUtil.quickFormatCalendar(lNewTimestamp));
		pSess.setAttribute(SIAM_TIMESTAMP, lNewTimestamp);
		logDebug("Timestamp updated.");
	}

	/**
	 * @return The timestamp of the current session, or null when there was not
	 *         yet a session.
	 */

	public Calendar getTimestamp(HttpSession pSess)
	{
		// Returns null until updateTimestamp has run in this session.
		if (pSess.getAttribute(SIAM_TIMESTAMP) != null)
		{
			return (Calendar) pSess.getAttribute(SIAM_TIMESTAMP);
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return the iOnSignUp
	 */
	public String getiOnSignUp()
	{
		return iOnSignUp;
	}

	protected void logDebug(String s)
	{
		if (log4j.isDebugEnabled())
		{
			log4j.debug(s);
		}
	}

	protected void logError(String s)
	{
		log4j.error(s);
	}

}
