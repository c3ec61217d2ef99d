/*
 * Calls SecurityStrategyDefault and JDBCdao directly, without a server, on fake requests made from
 * dynamic proxies backed by maps. The strategy test checks which interface is chosen by default
 * order, by the _kpsecfil parameter and by the interface stored in the session. The dao test
 * checks that pool and dedicated connections are handed out, reused within one request, closed on
 * release, and refused for a bad driver.
 */
package nl.zenvaro.securityfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.dao.JDBCConnectionSettingsBean;
import nl.zenvaro.securityfilter.dao.JDBCdao;
import nl.zenvaro.util.ConfigurationProperties;

import org.junit.Test;

/** The library calls SecurityStrategyDefault (J19) and JDBCdao (J20), as a caller makes them. */
public class LibraryCallsTest {
	/** A request, session or servlet context whose attributes and parameters are the map's entries. */
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> pType, Map<String, Object> pValues) {
		// Attributes and parameters share one map, so getParameter("_kpsecfil") reads the entry
		// set by request(). Any other method returns the entry named after the method, or null.
		return (T) Proxy.newProxyInstance(pType.getClassLoader(), new Class[] { pType }, (pProxy, pMethod, pArguments) -> {
			switch (pMethod.getName()) {
			case "setAttribute":
				pValues.put((String) pArguments[0], pArguments[1]);
				return null;
			case "removeAttribute":
				pValues.remove(pArguments[0]);
				return null;
			case "getAttribute":
			case "getParameter":
				return pValues.get(pArguments[0]);
			default:
				return pValues.get(pMethod.getName());
			}
		});
	}

	/**
	 * Builds a request, its session and its servlet context, each with its own map; a null
	 * pKpsecfil means the parameter is absent.
	 */
	static HttpServletRequest request(String pKpsecfil) {
		Map<String, Object> lContext = new HashMap<String, Object>();
		Map<String, Object> lSession = new HashMap<String, Object>();
		lSession.put("getServletContext", fake(ServletContext.class, lContext));
		Map<String, Object> lRequest = new HashMap<String, Object>();
		lRequest.put("getSession", fake(HttpSession.class, lSession));
		lRequest.put("_kpsecfil", pKpsecfil);
		return fake(HttpServletRequest.class, lRequest);
	}

	@Test
	public void strategyPicksByOrderKpsecfilAndSession() throws Exception {
		SecurityStrategyDefault lStrategy = new SecurityStrategyDefault(new SecurityFilter());
		// initialize comes before any getInterface call.
		lStrategy.initialize();
		HttpServletRequest lRequest = request(null);
		// With no _kpsecfil and an empty session, the first interface in the order is Parameter.
		assertTrue(lStrategy.getInterface(lRequest, null) instanceof SecurityInterfaceParameter);
		assertTrue(lStrategy.getInterface(request("SecurityInterfaceForm"), null) instanceof SecurityInterfaceForm);
		// An unknown name gives null rather than a fallback.
		assertNull(lStrategy.getInterface(request("NoSuchInterface"), null));

		// A Form interface stored in the session is returned even without _kpsecfil.
		lStrategy.storeInterfaceInSession(lRequest.getSession(), lStrategy.getFormInterface());
		assertSame(lStrategy.getFormInterface(), lStrategy.getInterface(lRequest, null));
		// the Parameter interface is not kept in the session
		HttpServletRequest lBasic = request("SecurityInterfaceBasic");
		// Storing Parameter leaves the session empty, so the _kpsecfil value of lBasic picks
		// Basic.
		lStrategy.storeInterfaceInSession(lBasic.getSession(), lStrategy.getInterface(request(null), null));
		assertTrue(lStrategy.getInterface(lBasic, null) instanceof SecurityInterfaceBasic);
	}

	@Test
	public void daoLendsPoolAndDedicatedConnectionsAndTakesThemBack() throws Exception {
		JDBCdao lDao = new JDBCdao();
		HttpServletRequest lRequest = request(null);
		JDBCConnectionSettingsBean lPool = new JDBCConnectionSettingsBean();
		lPool.setPoolName("example");
		// The pool is named "example"; releasing the connection closes the handle the caller got.
		Connection lPooled = lDao.getConnection(lRequest, lPool, ConfigurationProperties.get());
		assertEquals(1, lPooled.createStatement().executeUpdate("merge into USERS (USERNAME, PASSWORD) key (USERNAME) values ('dao', 'x')"));
		lDao.releaseConnection(lRequest, lPooled, lPool);
		assertTrue(lPooled.isClosed());

		JDBCConnectionSettingsBean lDedicated = new JDBCConnectionSettingsBean();
		lDedicated.setClassName("org.h2.Driver");
		lDedicated.setUrl(ConfigurationProperties.get().get("example.JdbcUrl"));
		lDedicated.setUserName("sa");
		Connection lConnection = lDao.getConnection(lRequest, lDedicated, ConfigurationProperties.get());
		// The same request with the same settings gets the same dedicated connection back.
		assertSame(lConnection, lDao.getConnection(lRequest, lDedicated, ConfigurationProperties.get()));
		// another request in the same application gets its own connection
		Map<String, Object> lOther = new HashMap<String, Object>();
		lOther.put("getSession", lRequest.getSession());
		// This request has only a session and no attributes of its own, so a new connection is
		// opened.
		assertNotSame(lConnection, lDao.getConnection(fake(HttpServletRequest.class, lOther), lDedicated, ConfigurationProperties.get()));
		lDao.releaseConnection(lRequest, lConnection, lDedicated);
		// Release closes the dedicated connection, and the next call opens a new one.
		assertTrue(lConnection.isClosed());
		assertNotSame(lConnection, lDao.getConnection(lRequest, lDedicated, ConfigurationProperties.get()));
		lDedicated.setClassName("no.such.Driver");
		// A driver class that cannot be loaded gives null, not an exception.
		assertNull(lDao.getConnection(lRequest, lDedicated, ConfigurationProperties.get()));
	}
}
