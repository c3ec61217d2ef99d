package nl.zenvaro.securityfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.Siam.standin.SiamStandInContext;
import nl.zenvaro.securityfilter.SSO.Siam.standin.SiamStandInHandler;
import nl.zenvaro.securityfilter.SSO.Siam.standin.SiamStandInServer;

import org.junit.ClassRule;
import org.junit.Test;

/** SSO login (J9) through SecurityInterfaceSSO and SiamHandler, with the stand-in SIAM server of the example. */
public class SsoTest {
	@ClassRule
	public static final ExampleServer cServer = new ExampleServer();

	/** The announce, the stand-in server's login page with the user id, and the way back. */
	static HttpResponse<String> ssoLogin(ExampleServer.Browser pBrowser, String pPath, String pUserId) throws Exception {
		String lServer = pBrowser.get(pPath).headers().firstValue("Location").get();
		assertTrue(lServer.matches("http://127.0.0.1:\\d+/siam.jsp\\?rid=.*"));
		// Adds the uid to the login address, then follows the redirect back to the application and
		// returns that final response.
		return pBrowser.get(pBrowser.get(lServer + "&uid=" + pUserId).headers().firstValue("Location").get());
	}

	@Test
	public void ssoLogsInAKnownUserAndRepostsTheSavedRequest() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.get("/protected/");
		String lSession = lBrowser.sessionId();
		assertTrue(ssoLogin(lBrowser, "/protected/?ssoconfig=siam", "123456782").body().contains("Logged in as 123456782"));
		// SSO login, like the form, gives the browser a new session id.
		assertNotEquals(lSession, lBrowser.sessionId());
		// The login records the config name in the user's PRS_SSO column.
		assertEquals("siam", ExampleServer.query("select PRS_SSO from PRS_PERSOON where PRS_INIT = '123456782'"));
		assertTrue(lBrowser.get("/protected/").body().contains("Logged in as 123456782"));
	}

	@Test
	public void ssoRedirectsToTheSavedRequestWithRedirectSet() throws Exception {
		try (ExampleServer lServer = new ExampleServer(".SecurityInterfaceSSO.Redirect", "true").start()) {
			HttpResponse<String> lResponse = ssoLogin(lServer.browser(), "/protected/?ssoconfig=siam", "123456782");
			assertEquals(lServer.base + "/protected/?ssoconfig=siam", lResponse.headers().firstValue("Location").get());
		}
	}

	@Test
	public void ssoSendsAnUnknownUserAndASignUpToTheirPages() throws Exception {
		// A uid not found in PRS_PERSOON ends at the "BSN not found" page.
		assertTrue(ssoLogin(cServer.browser(), "/protected/?ssoconfig=siam", "nobody").body().contains("BSN not found"));
		// An authcode sends the user to the sign-up page instead.
		assertTrue(ssoLogin(cServer.browser(), "/protected/?ssoconfig=siam&authcode=abc", "123456782").body().contains("Sign up with code abc"));
	}

	@Test
	public void ssoRefusesAnUnknownConfigName() throws Exception {
		// An ssoconfig name that is not configured gives status 500.
		assertEquals(500, cServer.browser().get("/protected/?ssoconfig=nosuch").statusCode());
	}

	@Test
	public void logoutLogsOutAtTheServerAndEndsTheSession() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// The final response's query holds the rid. The greedy ".*rid=" removes everything up to
		// and including rid=.
		String lRid = ssoLogin(lBrowser, "/protected/?ssoconfig=siam", "123456782").request().uri().getQuery().replaceAll(".*rid=", "");
		assertTrue(SiamStandInServer.lastActivity(lRid) != null);
		assertEquals(200, lBrowser.get("/protected/?logout").statusCode());
		assertNull(SiamStandInServer.lastActivity(lRid));
		assertTrue(lBrowser.get("/protected/").body().contains(SecurityFilterTest.LOGIN_FORM));
	}

	@Test
	public void ssoAnnouncesAgainPastTimeout() throws Exception {
		try (ExampleServer lServer = new ExampleServer(".SecurityFilter.Timeout", "1").start()) {
			ExampleServer.Browser lBrowser = lServer.browser();
			ssoLogin(lBrowser, "/protected/?ssoconfig=siam", "123456782");
			// Sleeps 1.1 s, longer than the Timeout of 1 set for this server.
			Thread.sleep(1100);
			// Past the timeout, the next request announces a new SSO login instead of serving the
			// page.
			assertTrue(lBrowser.get("/protected/").headers().firstValue("Location").get().startsWith(lServer.base + "/siam.jsp?rid="));
		}
	}

	@Test
	public void updateTimeoutRenewsAtTheServerOnlyAfterFiveMinutes() throws Exception {
		SiamStandInContext lContext = new SiamStandInContext();
		lContext.setRID(SiamStandInServer.announce("app"));
		// announce, signIn and verify together give a signed-in rid whose last activity is now.
		SiamStandInServer.verify(lContext.getRID(), SiamStandInServer.signIn(lContext.getRID(), "123456782"));
		// The pause makes lBefore later than the sign-in time, so the < check below can tell that
		// no renewal took place.
		Thread.sleep(5);
		long lBefore = System.currentTimeMillis();
		HttpServletRequest lFake = LibraryCallsTest.request(null);
		HttpSession lSession = lFake.getSession();
		SiamStandInHandler lHandler = new SiamStandInHandler();
		lHandler.updateTimeout(null, lFake, null); // no SIAM context: nothing happens

		lSession.setAttribute("SIAM_CONTEXT", lContext);
		Calendar lTimestamp = new GregorianCalendar();
		// 299 seconds ago is under five minutes, so this call must not renew.
		lTimestamp.add(Calendar.SECOND, -299);
		lSession.setAttribute("SIAM_TIMESTAMP", lTimestamp);
		lHandler.updateTimeout(null, lFake, null);
		assertTrue(SiamStandInServer.lastActivity(lContext.getRID()) < lBefore);
		// With no renewal, the stored timestamp stays the same object.
		assertSame(lTimestamp, lSession.getAttribute("SIAM_TIMESTAMP"));

		// Moving it to 300 seconds ago reaches the limit, so this call renews at the server and
		// stores a new timestamp.
		lTimestamp.add(Calendar.SECOND, -1);
		lHandler.updateTimeout(null, lFake, null);
		assertTrue(SiamStandInServer.lastActivity(lContext.getRID()) >= lBefore);
		assertTrue(lTimestamp != lSession.getAttribute("SIAM_TIMESTAMP"));
	}
}
