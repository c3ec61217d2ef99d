package nl.zenvaro.securityfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import nl.zenvaro.util.ConfigurationProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The filter classes as web.xml maps them in the example (J13-J17). */
public class BackEndsTest {
	static ExampleServer cServer;

	@BeforeClass
	public static void start() throws Exception {
		cServer = new ExampleServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		cServer.close();
	}

	@Test
	public void securityFilterAcceptsEveryUser() throws Exception {
		assertTrue(cServer.browser().get("/open/?username=anyone&credentials=x").body().contains("Logged in as anyone"));
	}

	@Test
	public void jdbcChecksThePasswordAndKeepsTheLoginTimes() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "alice", "secret");
		String lFirst = ExampleServer.query("select CURRENT_LOGIN from USERS where USERNAME = 'alice'");
		assertNotNull(lFirst);
		assertTrue(cServer.browser().login("/protected/", "alice", "secret").body().contains("Logged in as alice"));
		assertEquals(lFirst, ExampleServer.query("select LAST_LOGIN from USERS where USERNAME = 'alice'"));
	}

	@Test
	public void jdbcRefusesAnAccountPastActiveUntil() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "bob", "secret");
		assertTrue(lBrowser.get("/protected/").body().contains("Account not active"));
	}

	@Test
	public void jdbcLocksAfterTooManyFailedLogins() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "carol", "wrong");
		lBrowser.post("/protected/", "username=carol&credentials=secret");
		assertTrue(lBrowser.get("/protected/").body().contains("Too-many-failed-logins grace period"));
	}

	@Test
	public void jdbcOnADedicatedConnectionWithGeneratedSql() throws Exception {
		String lJdbc = ".SecurityFilterJDBC.";
		try (ExampleServer lServer = new ExampleServer(lJdbc + "JdbcPoolName", null, lJdbc + "JdbcClassName", "org.h2.Driver",
				lJdbc + "JdbcUrl", ConfigurationProperties.get().get("example.JdbcUrl"), lJdbc + "JdbcUsername", "sa")) {
			for (String lSetting : new String[] { "sql", "UserTableActiveFromCol", "UserTableActiveUntilCol", "UserTableFailedLoginDateCol",
					"UserTableFailedLoginCountCol", "UserTableFailedLoginMaxRetries", "UserTableFailedLoginLockedPeriod" })
				lServer.set(lJdbc + lSetting, null);
			assertTrue(lServer.browser().get("/protected/?username=alice&credentials=secret").body().contains("Logged in as alice"));
			assertTrue(lServer.browser().get("/protected/?username=alice&credentials=wrong").body().contains("Password incorrect"));
		}
	}
}
