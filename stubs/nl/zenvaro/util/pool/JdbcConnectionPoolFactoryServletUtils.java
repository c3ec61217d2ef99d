/*
 * Stand-in for the maker's nl.zenvaro.util.pool library, which is not to be had: only the
 * members this project calls, written from their callers. The pooling itself is commons-dbcp2's.
 */
package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.JdbcUtil;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * The JDBC connection pool of a name, kept in the servlet context and made on first use from the
 * settings &lt;pool&gt;.JdbcClassName, &lt;pool&gt;.JdbcUrl, &lt;pool&gt;.JdbcUsername and
 * &lt;pool&gt;.JdbcPassword.
 */
public class JdbcConnectionPoolFactoryServletUtils
{
  public static ObjectPool<Connection> getConnectionPool(HttpServletRequest pRequest, String pPoolName, String pApplicationName)
  {
    return getConnectionPool(pRequest.getSession().getServletContext(), pPoolName);
  }

  public static ObjectPool<Connection> getConnectionPool(ServletContext pServletContext, String pPoolName)
  {
    return getConnectionPool(pServletContext, pPoolName, ConfigurationProperties.get());
  }

  public static ObjectPool<Connection> getConnectionPool(ServletContext pServletContext, String pPoolName, ConfigurationProperties pConfigurationProperties)
  {
    String lAttribute = JdbcConnectionPoolFactoryServletUtils.class.getName() + "." + pPoolName;
    synchronized (pServletContext)
    {
      ObjectPool<Connection> lPool = (ObjectPool<Connection>) pServletContext.getAttribute(lAttribute);
      if (lPool == null)
      {
        BasicDataSource lDataSource = new BasicDataSource();
        lDataSource.setDriverClassName(pConfigurationProperties.get(pPoolName + ".JdbcClassName"));
        lDataSource.setUrl(pConfigurationProperties.get(pPoolName + ".JdbcUrl"));
        lDataSource.setUsername(pConfigurationProperties.get(pPoolName + ".JdbcUsername"));
        lDataSource.setPassword(pConfigurationProperties.get(pPoolName + ".JdbcPassword"));
        lPool = new ObjectPool<Connection>()
        {
          public Connection borrowObject() throws SQLException
          {
            return lDataSource.getConnection();
          }

          /** Closing hands the connection back to the pool; one that cannot be closed is dropped. */
          public void returnObject(Connection pConnection)
          {
            JdbcUtil.close(pConnection);
          }
        };
        pServletContext.setAttribute(lAttribute, lPool);
      }
      return lPool;
    }
  }
}
