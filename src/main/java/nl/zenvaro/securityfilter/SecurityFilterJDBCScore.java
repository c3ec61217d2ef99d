/*
 * Adds login-attempt scoring to the JDBC security filter by calling two database functions around
 * the inherited authentication. authenticate first asks check_login whether the combination of
 * remote host, application context path, username and credentials is blocked. Only when it is not
 * blocked does it delegate to super.authenticate, and every attempt that yields no principal is
 * recorded through store_login. Both database calls get their connection from getScoreConnection
 * and always hand it back through releaseScoreConnection in a finally block. That connection comes
 * either from a named pool or from DriverManager, and the map from pooled connections to their
 * pool is shared between the two connection methods.
 */
package nl.zenvaro.securityfilter;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

/**
 * Configuratie van de database toegang voor de score:<br/>
 * <ul>
 * <li>JdbcScorePoolName (deze bevat de poolfactory waaruit de aanroep kan worden bediend)</li>
 * of<br/>
 * <li>JdbcScoreClassName</li>
 * <li>JdbcScoreUrl</li>
 * <li>JdbcScoreUsername</li>
 * <li>JdbcScorePassword</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
public class SecurityFilterJDBCScore extends SecurityFilterJDBC {
	// ==========================
	// Object members
	// ==========================
	private String iJdbcScorePoolName;
	/**
	 * Driver class, URL, username and password are only used when no pool name is configured; see
	 * getScoreConnection.
	 */
	private String iJdbcScoreClassName;
	private String iJdbcScoreUrl;
	private String iJdbcScoreUsername;
	private String iJdbcScorePassword;

	public SecurityFilterJDBCScore() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see nl.zenvaro.securityfilter.SecurityFilter#initialize()
	 */
	@Override
	public void initialize() throws ServletException {
		// The parent is initialised first, so the inherited configuration is in place before the
		// score-specific keys are read from it.
		super.initialize();

	    // A non-null pool name makes getScoreConnection borrow from that pool and ignore the
	    // driver settings for the connection itself.
	    iJdbcScorePoolName = iConfigurationProperties.get2(this, "JdbcScorePoolName");
	    iJdbcScoreClassName = iConfigurationProperties.get2(this, "JdbcScoreClassName");
	    iJdbcScoreUrl = iConfigurationProperties.get2(this, "JdbcScoreUrl");
	    iJdbcScoreUsername = iConfigurationProperties.get2(this, "JdbcScoreUsername");
	    iJdbcScorePassword = iConfigurationProperties.get2(this, "JdbcScorePassword");

	    if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("JdbcPoolName="+iJdbcScorePoolName);

	    if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("JdbcClassName="+iJdbcScoreClassName);

	    if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("JdbcUrl="+iJdbcScoreUrl);

	    if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("JdbcUsername="+iJdbcScoreUsername);

	    // Het wachtwoord zelf wordt niet gelogd
	    if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("JdbcPassword="+(iJdbcScorePassword == null ? null : "********"));
	}

	// ==========================
	// SecurityFilterJDBC implementation from SecurityControl interface
	// ==========================

	/**
	 * Voert de authenticatie uit.<br/>
	 * Ter ondersteuning van het score bepalen, wordt deze methode compleet
	 * herschreven om de checkScore en StoreRequest methoden te kunnen plaatsen
	 * en wordt de 'daadwerkelijke' authenticatie overgelaten aan super.authenticate
	 *
	 * @param pRequest HttpServletRequest
	 * @param pUsername SecurityUsername
	 * @param pCredentials SecurityPassword
	 * @param pContext SecurityDomain
	 * @return Principal
	 * @throws ServletException
	 */
	@Override
	public Principal authenticate(final HttpServletRequest pRequest, final String pUsername,
    		final String pCredentials, final String pContext)
            throws ServletException {
		// The block check runs before the credentials are verified, so a blocked combination is
		// rejected without consulting the parent's authentication at all.
		final boolean         doAuth           = checkScore(pRequest,pUsername,pCredentials,pContext);
		      Principal       lPrincipal       = null;
		
		if (doAuth) 
			lPrincipal = super.authenticate(pRequest, pUsername, pCredentials, pContext);
		 
		// A null principal covers both a blocked attempt and a failed parent authentication, so
		// both are recorded; successful logins are not stored.
		if (lPrincipal == null)
	    	StoreRequest(pRequest,pUsername,pCredentials,pContext);

	    return lPrincipal;
	}

	// ==========================
	// User storage functions
	// ==========================

	/**
	 * Voert een controle van de huidige score uit. Levert false als de
	 * aangevraagde combinatie is geblokkeerd.
	 *
	 * @param pRequest HttpServletRequest
	 * @param pUsername SecurityUsername
	 * @param pCredentials SecurityPassword
	 * @param pContext SecurityDomain
	 * @return boolean
	 * @throws ServletException
	 */
	private boolean checkScore(final HttpServletRequest pRequest, final String pUsername,
    		final String pCredentials, final String pContext)
            throws ServletException {
		boolean  retVal   = true;
		final String lRemoteIp = pRequest.getRemoteHost();
		final String lApp      = pRequest.getContextPath();

		Connection        lConnection        = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet         lResultset         = null;
		// The function's single result is aliased as "blocked" so that it can be read by column
		// name below.
		final String      lSql               = "select check_login(?,?,?,?,?) blocked";

		try {
			if (cLog4J.isDebugEnabled())
		    	cLog4J.debug("Check score for user "+pUsername+
		    		" on ip address "+lRemoteIp+
		    		" for application "+lApp);

		    lConnection = getScoreConnection(pRequest);
		    if (lConnection == null) return retVal;
		    lPreparedStatement = lConnection.prepareStatement(lSql);

		    // Parameter order must match the database function's signature: remote host, context
		    // path, username, credentials, request URI.
		    lPreparedStatement.setString(1, lRemoteIp);
		    lPreparedStatement.setString(2, lApp);
		    lPreparedStatement.setString(3, pUsername);
		    lPreparedStatement.setString(4, pCredentials);
		    lPreparedStatement.setString(5, pRequest.getRequestURI());


		    lResultset = lPreparedStatement.executeQuery();
		    // Only a non-zero value blocks; a zero value or an empty result set leaves retVal
		    // true.
		    if (lResultset.next()) {
			    if (lResultset.getInt("blocked") != 0) {
			    	retVal = false;
					if (cLog4J.isDebugEnabled())
				    	cLog4J.debug("User "+pUsername+" blocked on ip address "+lRemoteIp);
			    }
		    }
		}
		catch (SQLException lException) {
		    cLog4J.error(ExceptionUtil.getStacktrace(lException));
	    	// The session reason attribute carries a readable cause of the failed login for later
	    	// use by the filter.
	    	pRequest.getSession().setAttribute(SESSIONATTRIBUTE_REASON, "Database problems");
		}
		finally {
		    // Statement and result set are closed before the connection is released, and this runs
		    // on every exit, including the early return for a null connection.
		    JdbcUtil.close(lResultset);
		    JdbcUtil.close(lPreparedStatement);
		    releaseScoreConnection(pRequest, lConnection);
		}

		return retVal;
	}
	
	/**
	 * Voert een registratie van de loginpoging uit.
	 *
	 * @param pRequest HttpServletRequest
	 * @param pUsername SecurityUsername
	 * @param pCredentials SecurityPassword
	 * @param pContext SecurityDomain
	 * @throws ServletException
	 */
	private void StoreRequest(final HttpServletRequest pRequest, final String pUsername,
    		final String pCredentials, final String pContext)
            throws ServletException {
		final String lRemoteIp = pRequest.getRemoteHost();
		final String lApp      = pRequest.getContextPath();

		Connection        lConnection        = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet         lResultset         = null;
		// Same parameter list as check_login; the returned row is only executed and closed, its
		// value is not read.
		final String      lSql               = "select store_login(?,?,?,?,?) blocked";

		if (cLog4J.isDebugEnabled())
	    	cLog4J.debug("Storing login for user "+pUsername+
	    		" on ip address "+lRemoteIp+
	    		" for application "+lApp);

	    try {
	    	lConnection        = getScoreConnection(pRequest);
	    	// No connection means nothing can be recorded; the finally block still runs the
	    	// release step.
	    	if (lConnection == null) return;
	    	lPreparedStatement = lConnection.prepareStatement(lSql);

	    	lPreparedStatement.setString(1, lRemoteIp);
	    	lPreparedStatement.setString(2, lApp);
	    	lPreparedStatement.setString(3, pUsername);
	    	lPreparedStatement.setString(4, pCredentials);
		    lPreparedStatement.setString(5, pRequest.getRequestURI());

	    	lResultset = lPreparedStatement.executeQuery();
	    }
		catch (SQLException lException) {
		    cLog4J.error(ExceptionUtil.getStacktrace(lException));
	    	pRequest.getSession().setAttribute(SESSIONATTRIBUTE_REASON, "Database problems");
		}
	    finally {
		    JdbcUtil.close(lResultset);
		    JdbcUtil.close(lPreparedStatement);
		    releaseScoreConnection(pRequest, lConnection);
	    }
	}

	// ==========================
	// Score connection functions
	// ==========================

	private Connection getScoreConnection(final HttpServletRequest pRequest) throws ServletException, SQLException {
	    Connection lConnection = null;

	    // Key under which a directly opened connection is cached as a request attribute, for
	    // example "nl.zenvaro.securityfilter.SecurityFilterJDBC:score@jdbc:db" for user "score"
	    // and URL "jdbc:db".
	    final String lConnectionId      = SecurityFilterJDBC.class.getName()+":"+iJdbcScoreUsername+"@"+iJdbcScoreUrl;
	    ObjectPool                 lConnectionObjectPool = null;
	    if (iJdbcScorePoolName != null) {
	    	if (cLog4J.isDebugEnabled())
	    		cLog4J.debug("Using JdbcPool "+iJdbcScorePoolName);

	    	lConnectionObjectPool =
	    		JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(), iJdbcScorePoolName, iConfigurationProperties);

	    	// The borrowed connection is remembered with its pool so that releaseScoreConnection
	    	// can return it to the same pool instead of closing it.
	    	lConnection           = (Connection)lConnectionObjectPool.borrowObject();
	    	iScoreConnectionToPool.put(lConnection, lConnectionObjectPool);
	    }
	    else {
	    	if (cLog4J.isDebugEnabled())
	    		cLog4J.debug("Using the internal dedicated connection");
		    // We need a driver to create a connection
		    try {
		    	if (cLog4J.isDebugEnabled())
		    		cLog4J.debug("Finding JDBC class "+iJdbcScoreClassName);

		    	// Loading the driver class registers it with DriverManager before a connection is
		    	// requested; this is repeated on every call.
		    	Class.forName(iJdbcScoreClassName);
		    }
		    catch (final ClassNotFoundException lException) {
			    cLog4J.error(ExceptionUtil.getStacktrace(lException));
		    	pRequest.getSession().setAttribute(SESSIONATTRIBUTE_REASON, "JDBC driver not found");
		    	// Callers treat a null connection as "no database work possible" and skip their
		    	// query.
		    	return null;
		    }

		    if (cLog4J.isDebugEnabled())
		    	cLog4J.debug("Looking for jdbc connection in the request "+lConnectionId);
		    // Reuses a connection already stored on this request under the same key; a new one is
		    // opened and stored only when none is present.
		    lConnection = (Connection)pRequest.getAttribute(lConnectionId);
		    if (lConnection == null) {
		    	if (cLog4J.isDebugEnabled())
		    		cLog4J.debug("Opening new connection "+iJdbcScoreUrl+" as "+iJdbcScoreUsername);
			    lConnection = DriverManager.getConnection(iJdbcScoreUrl, iJdbcScoreUsername, iJdbcScorePassword);
			    pRequest.setAttribute(lConnectionId, lConnection);
		    }
		    else {
		    	if (cLog4J.isDebugEnabled())
		    		cLog4J.debug("Connection found");
		    }
	    }

		return lConnection;
	}

    /**
     * Maps each borrowed pooled connection to the pool it came from; the synchronized wrapper
     * serialises access from concurrent requests handled by the same filter instance.
     */
    private Map iScoreConnectionToPool = Collections.synchronizedMap(new HashMap());

	private void releaseScoreConnection(final HttpServletRequest pRequest, Connection connection)  {
	    final String lConnectionId      = SecurityFilterJDBC.class.getName()+":"+iJdbcScoreUsername+"@"+iJdbcScoreUrl;

		// Removing the cached attribute means the next score call in the same request opens a
		// fresh direct connection, as the current one is closed below.
		pRequest.removeAttribute(lConnectionId);
		if (iScoreConnectionToPool.containsKey(connection))
			try {
				((ObjectPool)iScoreConnectionToPool.get(connection)).returnObject(connection);
			} finally {
				// The mapping is dropped even if returning the connection to the pool throws, so
				// the map does not keep stale entries.
				iScoreConnectionToPool.remove(connection);
			}
		else
			JdbcUtil.close(connection);
	}

}
