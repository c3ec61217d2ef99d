package nl.zenvaro.securityfilter.SSO.Saml;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SSO.SSOHandler;
import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * The default abstract implementation.
 */
public abstract class SAMLHandler extends SSOHandler 
{
  // ======================================================================
  // CLASS MEMBERS
  // ======================================================================

  
  /**
   * The used Log4J logger
   */
  protected static Logger log4j = Log4jUtil.createLogger();

  
  // ======================================================================
  // PROTECTED INSTANCE MEMBERS
  // ======================================================================
  
  /**
   * Holds the configuration parameters. 
   */
  protected Map<String, String> iConfig = null;

  /**
   * The name of the JDBC pool to borrow connections from.
   */
  protected String iJdbcPoolName = null;

  
  // ======================================================================
  // PRIVATE INSTANCE MEMBERS
  // ======================================================================
  
  /**
   * Keeps track of the translation of Connection and ObjectPool.
   */
  private Map<Connection, ObjectPool<Connection>> iConnectionToPool = Collections.synchronizedMap(new HashMap<Connection, ObjectPool<Connection>>());


  // ======================================================================
  // PUBLIC AND DEFAULT INSTANCE METHODS
  // ======================================================================
  
  /**
   * @see nl.zenvaro.securityfilter.SSO.SSOHandler#getConfig()
   */
  @Override
  public Map<String, String> getConfig() 
  {
    // Returns the same map given to setConfig, or null if it was never set.
    return iConfig;
  }


  /**
   * @see nl.zenvaro.securityfilter.SSO.SSOHandler#setConfig(java.util.Map)
   */
  @Override
  public void setConfig(Map<String, String> pConfig) 
  {
    // Keeps the caller's map itself, not a copy, so later changes to it show up here.
    iConfig = pConfig; 
  }

  
  /**
   * Return a SQL Connection from the configured JDBC pool.
   * @param pRequest the <em>HttpServletRequest</em> that was the start of the current transaction.
   * @return the SQL Connection, or <em>null</em> if no pool is configured.
   * @throws SQLException when another error occurs.
   */
  protected Connection getConnection(HttpServletRequest pRequest) throws ServletException, SQLException
  {
    // Init vars
    ObjectPool<Connection> lConnectionObjectPool = null;
    // The pool name is read again from the global configuration on each call and written into
    // iJdbcPoolName; this handler's iConfig is not used for it.
    Connection lConnection = null;
    
    // Retrieve the connection pool to book our connection from
    iJdbcPoolName = ConfigurationProperties.get().get("saml.JdbcPoolName");

    // Retrieve the pool, if needed
    if (iJdbcPoolName != null)
    {
      // Log...
      if (log4j.isDebugEnabled())
      {
        log4j.debug(new StringBuilder("Using JdbcPool ").append(iJdbcPoolName).toString());
      }

      // Borrow the connection
      lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(), iJdbcPoolName);
      // The caller owns this connection until it passes it to releaseConnection. The map entry
      // below is what lets that method return it to the same pool. The map is synchronized because
      // one handler can serve several requests at once.
      lConnection = lConnectionObjectPool.borrowObject();
      
      // Record the ObjectPool for further reference
      iConnectionToPool.put(lConnection, lConnectionObjectPool);
    }
    else 
    {
      log4j.warn("No JDBC pool for Saml");
    }

    // This is null when no pool is configured, so callers must check before use.
    return lConnection;
  }

  
  /**
   * Does nothing for a connection that getConnection did not hand out, including null. The finally
   * block drops the map entry even when returnObject throws, so a failed return is not tried
   * again.
   */
  protected void releaseConnection(HttpServletRequest pRequest, Connection connection)
  {
    // Retrieve the ObjectPool which created this instance
    if (iConnectionToPool.containsKey(connection))
    {
      try 
      {
        // Return the connection to the pool
        iConnectionToPool.get(connection).returnObject(connection);
      }
      finally 
      {
        // Delete it from our internal list
        iConnectionToPool.remove(connection);
      }
    }
  }

  /**
   * Both the SAMLResponse parameter and the Origin header must be present. The Origin is what
   * later selects the handler.
   */
  public boolean canHandleAuthentication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse) 
  {
    
    log4j.info(new StringBuilder("Can handle by SAML? Origin:")
      .append(pRequest.getHeader("Origin")).append(" SAMLResp:")
      .append(pRequest.getParameter("SAMLResponse") != null).toString());
    
    if ((pRequest.getParameter("SAMLResponse") != null) && pRequest.getHeader("Origin") != null){
      return true;
    }
    
    return false;
  }

  
  /**
   * This base version never authenticates anyone; a null result means no principal.
   */
  public Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest, HttpServletResponse pResponse, Principal pExpiredPrincipal) 
  {
    return null;
  }

  
}
