package nl.zenvaro.securityfilter.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityFilterJDBC;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

public class JDBCdao {
	// Logging
	static Logger cLog4J = Logger.getLogger(SecurityFilterJDBC.class);

	
	/** Retrieve the settings and get a connection */
	public Connection getConnection(HttpServletRequest pRequest, JDBCConnectionSettingsBean settings,ConfigurationProperties pConfigurationProperties) throws SQLException, ServletException {
		if (settings==null) {
			return null;
		}
		String lConnectionId = getConnectionId(settings);
		Connection lConnection=null;
		
		// See if a connectionpool has been requested
		String poolName = settings.getPoolName();
		ObjectPool<Connection> lConnectionObjectPool=null;
		if (poolName!=null) {
			// Pool
			cLog4J.debug("Using JdbcPool " + poolName);
			lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(), poolName, pConfigurationProperties);
			lConnection = lConnectionObjectPool.borrowObject();
			// Remember which pool lent this connection so releaseConnection can hand it back
			// there; dedicated connections never enter this map.
			iConnectionToPool.put(lConnection, lConnectionObjectPool);
		} else {
			// Dedicated connection
			cLog4J.debug("Using the internal dedicated connection");
			try{
				String className = settings.getClassName();
				cLog4J.debug("Finding JDBC class " + className);
				// Loading the driver class lets DriverManager find it; on failure the reason goes
				// to the session and callers receive null.
				Class.forName(className);
			}catch(ClassNotFoundException lException){
				cLog4J.error(ExceptionUtil.getStacktrace(lException));
				pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON,"JDBC driver not found");
				return null;
			}
			if (cLog4J.isDebugEnabled()) {
				cLog4J.debug("Looking for jdbc connection in the request "+lConnectionId);
			}

			// Retrieve connection from the request
			lConnection = (Connection)pRequest.getAttribute(lConnectionId);
			if (lConnection == null){
				// Create a new connection
				String url = settings.getUrl();
				String userName = settings.getUserName();
				cLog4J.debug("Opening new connection "+url+" as "+userName);
				lConnection = DriverManager.getConnection(
					url, 
					userName, 
					settings.getPassword());
				// Stored in the request, so this request reuses this connection until it is released.
				pRequest.setAttribute(lConnectionId,lConnection);
			} else {
				if (cLog4J.isDebugEnabled()) {
					cLog4J.debug("Connection found");
				}
			}
		}
		return lConnection;
	}
	
	/** Map of connections to the pool they came from */
	private final Map<Connection,ObjectPool<Connection>> iConnectionToPool = Collections.synchronizedMap(new HashMap<Connection,ObjectPool<Connection>>());
	
	/**
	 * Settings must not be null, because the connection id is built from them before anything
	 * else.
	 */
	public void releaseConnection(HttpServletRequest pRequest, Connection connection, JDBCConnectionSettingsBean settings) {
   	   	String lConnectionId = getConnectionId(settings);
   	   	// The cached dedicated connection is always forgotten and closed here, so the next
   	   	// getConnection with the same settings opens a new one.
   	   	pRequest.removeAttribute(lConnectionId);
   	   	
    	// See if this connection was applied by us
    	if (iConnectionToPool.containsKey(connection)) try {
			// Return connection to pool
			iConnectionToPool.get(connection).returnObject(connection);
		} finally {
			// Make sure we forget about this one
			iConnectionToPool.remove(connection);
		}
		else JdbcUtil.close(connection);
	}
	
	/**
	 * Builds the context key from this class name, user name and url, e.g. user "app" and url
	 * "jdbc:x" give "nl.zenvaro.securityfilter.SecurityFilterJDBC:app@jdbc:x".
	 */
	private static String getConnectionId(JDBCConnectionSettingsBean settings) {
		// TODO: password is not inlcuded in connectionid. 
		//Does that mean connections are shared between different passwords?
		return SecurityFilterJDBC.class.getName()+":"+settings.getUserName()+"@"+settings.getUrl();
	}
	
}
