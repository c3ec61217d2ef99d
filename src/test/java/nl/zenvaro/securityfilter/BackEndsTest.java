/*
 * Drives the example web app through ExampleServer to check the back ends that the example
 * configures behind /open, /protected, /score, /captcha and /totp. Most tests share one class-rule
 * server and read database state with ExampleServer.query. One test starts its own server with
 * settings that move the JDBC back ends onto dedicated connections with generated SQL.
 */
package nl.zenvaro.securityfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.zenvaro.util.ConfigurationProperties;

import org.junit.ClassRule;
import org.junit.Test;

/** The filter classes as web.xml maps them in the example (J13-J17). */
public class BackEndsTest {
	/**
	 * One server serves all tests; the settings it changes are put back on close.
	 */
	@ClassRule
	public static final ExampleServer cServer = new ExampleServer();

	@Test
	public void securityFilterAcceptsEveryUser() throws Exception {
		// A GET login with any password is expected to pass on /open/.
		assertTrue(cServer.browser().get("/open/?username=anyone&credentials=x").body().contains("Logged in as anyone"));
	}

	@Test
	public void jdbcChecksThePasswordAndKeepsTheLoginTimes() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "alice", "secret");
		// The first login sets CURRENT_LOGIN. A second login from a new browser should move that
		// value into LAST_LOGIN, which the last assertion checks.
		String lFirst = ExampleServer.query("select CURRENT_LOGIN from USERS where USERNAME = 'alice'");
		assertNotNull(lFirst);
		assertTrue(cServer.browser().login("/protected/", "alice", "secret").body().contains("Logged in as alice"));
		assertEquals(lFirst, ExampleServer.query("select LAST_LOGIN from USERS where USERNAME = 'alice'"));
	}

	@Test
	public void jdbcRefusesAnAccountPastActiveUntil() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// Bob's row is expected to be past its active-until date, so the page after login shows
		// the refusal.
		lBrowser.login("/protected/", "bob", "secret");
		assertTrue(lBrowser.get("/protected/").body().contains("Account not active"));
	}

	@Test
	public void jdbcLocksAfterTooManyFailedLogins() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// After one wrong password, even the right one posted in the same session leads to the
		// grace-period page.
		lBrowser.login("/protected/", "carol", "wrong");
		lBrowser.post("/protected/", "username=carol&credentials=secret");
		assertTrue(lBrowser.get("/protected/").body().contains("Too-many-failed-logins grace period"));
	}

	@Test
	public void jdbcAndScoreOnDedicatedConnectionsWithGeneratedSql() throws Exception {
		// Keys starting with "." get the package prefix in ExampleServer.set. The null values
		// remove the pool names and the sql setting, so both back ends must open their own
		// connections and build their SQL.
		String lJdbc = ".SecurityFilterJDBC.", lScore = ".SecurityFilterJDBCScore.", lUrl = ConfigurationProperties.get().get("example.JdbcUrl");
		// The separate H2 user makes the dedicated connections countable in the sessions check
		// below.
		ExampleServer.query("create user if not exists DEDICATED password 'x' admin");
		// Try-with-resources stops this server and restores the shared settings even if an
		// assertion fails.
		try (ExampleServer lServer = new ExampleServer(lJdbc + "JdbcPoolName", null, lJdbc + "JdbcClassName", "org.h2.Driver",
				lJdbc + "JdbcUrl", lUrl, lJdbc + "JdbcUsername", "DEDICATED", lJdbc + "JdbcPassword", "x", lJdbc + "sql", null,
				lScore + "JdbcScorePoolName", null, lScore + "JdbcScoreClassName", "org.h2.Driver", lScore + "JdbcScoreUrl", lUrl,
				lScore + "JdbcScoreUsername", "DEDICATED", lScore + "JdbcScorePassword", "x").start()) {
			assertTrue(lServer.browser().get("/protected/?username=alice&credentials=secret").body().contains("Logged in as alice"));
			assertTrue(lServer.browser().get("/protected/?username=alice&credentials=wrong").body().contains("Password incorrect"));
			assertTrue(lServer.browser().get("/protected/?username=bob&credentials=secret").body().contains("Account not active"));
			assertTrue(lServer.browser().get("/score/?username=alice&credentials=secret").body().contains("Logged in as alice"));
			// the dedicated connections are closed when they are released
			assertEquals("0", ExampleServer.query("select count(*) from INFORMATION_SCHEMA.SESSIONS where USER_NAME = 'DEDICATED'"));
		}
	}

	@Test
	public void jdbcScoreLogsInAndBlocksAfterThreeFailedLogins() throws Exception {
		assertTrue(cServer.browser().get("/score/?username=alice&credentials=secret").body().contains("Logged in as alice"));
		// Merge inserts or updates frank, so he exists with password secret before the failures.
		ExampleServer.query("merge into USERS (USERNAME, PASSWORD) key (USERNAME) values ('frank', 'secret')");
		for (int i = 0; i < 3; i++)
			cServer.browser().get("/score/?username=frank&credentials=wrong");
		// Each failed login leaves one LOGIN_ATTEMPT row that records the URI.
		assertEquals("3", ExampleServer.query("select count(*) from LOGIN_ATTEMPT where USERNAME = 'frank' and URI = '/score/'"));
		// After three failures the right password at /score/ only gets the login form, yet
		// /protected/ still lets frank in, so the block holds for /score/ alone.
		assertTrue(cServer.browser().get("/score/?username=frank&credentials=secret").body().contains(SecurityFilterTest.LOGIN_FORM));
		assertTrue(cServer.browser().get("/protected/?username=frank&credentials=secret").body().contains("Logged in as frank"));
	}

	@Test
	public void captchaTextLogsInAsTheCaptchaUser() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		String lCaptcha = captcha(lBrowser);
		// A wrong answer uses up the captcha, so the next line, with the right text, gets the form
		// again.
		assertTrue(lBrowser.get("/captcha/?username=x&credentials=no" + lCaptcha).body().contains("Password doesn't match captcha key"));
		// a captcha answers one attempt only
		assertTrue(lBrowser.get("/captcha/?username=x&credentials=" + lCaptcha).body().contains(SecurityFilterTest.LOGIN_FORM));
		// A fresh captcha logs in as the captcha user visitor with role guest, whatever username
		// is sent.
		String lPage = lBrowser.get("/captcha/?username=x&credentials=" + captcha(lBrowser)).body();
		assertTrue(lPage.contains("Logged in as visitor") && lPage.contains("Role: guest"));
	}

	static String captcha(ExampleServer.Browser pBrowser) throws Exception {
		// (?s) lets .* span lines; if the span is missing, the whole body comes back unchanged.
		return pBrowser.get("/simplecaptcha.jsp").body().replaceAll("(?s).*<span id=\"captcha\">(\\w+)</span>.*", "$1");
	}

	@Test
	public void totpCodeOfTheUsersKeyLogsIn() throws Exception {
		// Computes the current code for the key that alice is expected to have: 30-second steps
		// from T0 0, and the last of the 20 HMAC-SHA1 bytes gives the offset.
		Mac lMac = Mac.getInstance("HmacSHA1");
		lMac.init(new SecretKeySpec("12345678901234567890".getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
		byte[] lHash = lMac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// Masking with 0x7fffffff drops the sign bit, and % 1000000 keeps six digits.
		int lCode = (ByteBuffer.wrap(lHash, lHash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000;
		// %06d keeps leading zeros, which the six-digit format check requires.
		assertTrue(cServer.browser().get(String.format("/totp/?username=alice&credentials=%06d", lCode)).body().contains("Logged in as alice"));
		// A non-numeric code gives the key error, and a user without a key gives "No TOTP key".
		assertTrue(cServer.browser().get("/totp/?username=alice&credentials=x").body().contains("TOTP key invalid"));
		assertTrue(cServer.browser().get("/totp/?username=bob&credentials=123456").body().contains("No TOTP key"));
	}
}
