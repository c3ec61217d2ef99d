/*
 * Exercises the filter end to end through the example web app in Jetty. It covers the login form
 * guarding /protected/, session renewal on login, the timeout, the no-login page, logout,
 * multipart uploads, the access log, the minimum login duration, the _kpsecfil parameter and the
 * static helpers behind ExampleServer's /emulate. Most tests share one class-rule server; the
 * timeout test starts its own.
 */
package nl.zenvaro.securityfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.ClassRule;
import org.junit.Test;

/** The filter's jobs (J1-J7, J18), through the example web app in Jetty. */
public class SecurityFilterTest {
	/**
	 * The name attribute of the credentials input marks a page as the login form.
	 */
	static final String LOGIN_FORM = "name=\"credentials\"";
	@ClassRule
	public static final ExampleServer cServer = new ExampleServer();

	@Test
	public void guardsPagesAndKeepsTheLoginInTheSession() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		assertTrue(lBrowser.get("/protected/").body().contains(LOGIN_FORM));
		String lSession = lBrowser.sessionId();
		assertTrue(lBrowser.post("/protected/", "username=alice&credentials=secret").body().contains("Logged in as alice"));
		// A login must give the browser a new session id.
		assertNotEquals(lSession, lBrowser.sessionId());
		assertTrue(lBrowser.get("/protected/").body().contains("Logged in as alice"));
	}

	@Test
	public void timeoutAsksForTheLoginAgainAndReloginMustBeTheSameUser() throws Exception {
		// Timeout 1 is set only on this server; the 1100 ms sleep below passes it.
		try (ExampleServer lServer = new ExampleServer(".SecurityFilter.Timeout", "1").start()) {
			ExampleServer.Browser lBrowser = lServer.browser();
			lBrowser.login("/protected/", "alice", "secret");
			assertTrue(lBrowser.get("/protected/").body().contains("Logged in as alice"));
			Thread.sleep(1100);
			assertTrue(lBrowser.get("/protected/").body().contains(LOGIN_FORM));
			// another user's login in alice's session goes back to the page, not logged in
			HttpResponse<String> lResponse = lBrowser.post("/protected/", "username=bob&credentials=secret");
			// A different user's login in the timed-out session answers with a redirect and does
			// not log bob in.
			assertEquals(302, lResponse.statusCode());
			assertTrue(lBrowser.get("/protected/").body().contains(LOGIN_FORM));
			assertTrue(lBrowser.post("/protected/", "username=alice&credentials=secret").body().contains("Logged in as alice"));
		}
	}

	@Test
	public void noLoginPatternForwardsToItsPage() throws Exception {
		// This path is expected to match a no-login pattern, so its page is served without the
		// form.
		assertTrue(cServer.browser().get("/protected/help/index.html").body().contains("This page needs no login"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "alice", "secret");
		// The logout parameter on a guarded page ends the session.
		lBrowser.get("/protected/?logout");
		assertTrue(lBrowser.get("/protected/").body().contains(LOGIN_FORM));
	}

	@Test
	public void uploadPassesOnlyWhenLoggedIn() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		HttpRequest.Builder lUpload = HttpRequest.newBuilder()
				.POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nx\r\n--b--\r\n"))
				.header("Content-Type", "multipart/form-data; boundary=b");
		// Before login the multipart POST is expected to fail with 500; after login the same
		// request gets 200.
		assertEquals(500, lBrowser.send(lUpload, "/protected/").statusCode());
		lBrowser.login("/protected/", "alice", "secret");
		assertEquals(200, lBrowser.send(lUpload, "/protected/").statusCode());
	}

	@Test
	public void accessLogGetsRequestsAndLogins() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.login("/protected/", "alice", "secret");
		// Takes the session of alice's latest successful login. Its first row with an empty
		// username is the request made before the login, whose action is the path.
		String lSession = ExampleServer.query("select SESSION_ID from ACCESS_LOG where USERNAME = 'alice' and ACTION = 'login succeeded' order by ID desc");
		assertTrue(lSession.length() > 0);
		assertEquals("/protected/", ExampleServer.query("select ACTION from ACCESS_LOG where SESSION_ID = ? and USERNAME = '' order by ID", lSession));
	}

	@Test
	public void authenticationTakesAtLeastMinDuration() throws Exception {
		long lStart = System.currentTimeMillis();
		cServer.browser().get("/protected/?username=alice&credentials=secret");
		// Even a successful login is expected to take at least 300 ms.
		assertTrue(System.currentTimeMillis() - lStart >= 300);
	}

	@Test
	public void kpsecfilForcesTheInterface() throws Exception {
		String lLogin = "/protected/?username=alice&credentials=secret&_kpsecfil=";
		// With the same credentials, forcing Form shows the form, while forcing Parameter logs in.
		assertTrue(cServer.browser().get(lLogin + "SecurityInterfaceForm").body().contains(LOGIN_FORM));
		assertTrue(cServer.browser().get(lLogin + "SecurityInterfaceParameter").body().contains("Logged in as alice"));
	}

	@Test
	public void staticHelpersLogInAndOut() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// emulateLogin stores dora in the session; the printed principal ends with "[dora]", and
		// /emulate without user logs her out.
		assertTrue(lBrowser.get("/emulate?user=dora").body().endsWith("[dora]"));
		assertTrue(lBrowser.get("/protected/").body().contains("Logged in as dora"));
		assertEquals("logged in: null", lBrowser.get("/emulate").body());
		assertTrue(lBrowser.get("/protected/").body().contains(LOGIN_FORM));
	}
}
