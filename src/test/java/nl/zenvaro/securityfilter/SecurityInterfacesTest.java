/*
 * Tests the login interfaces that guard /protected/: login by request parameters, HTTP Digest,
 * HTTP Basic, and the login form that reposts the saved request. Most tests use the shared
 * class-rule server cServer with its default settings. Tests that need another setting start their
 * own ExampleServer with one key and value, inside try-with-resources so that it is closed. A
 * Browser keeps its session between calls, so a first GET can save a request that a later POST
 * completes.
 */
package nl.zenvaro.securityfilter;

import static nl.zenvaro.securityfilter.SecurityFilterTest.LOGIN_FORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/** The security interfaces (J8, J10-J12) in front of SecurityFilterJDBC on /protected/. */
public class SecurityInterfacesTest {
	@ClassRule
	public static final ExampleServer cServer = new ExampleServer();

	@Test
	public void parameterLogsInOnGetAndLeavesPostToTheForm() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		lBrowser.get("/protected/");
		String lSession = lBrowser.sessionId();
		// A GET with username and credentials in the query logs in at once, with no form in
		// between.
		assertTrue(lBrowser.get("/protected/?username=alice&credentials=secret").body().contains("Logged in as alice"));
		// the login gets a new session id, which keeps it
		assertNotEquals(lSession, lBrowser.sessionId());
		assertTrue(lBrowser.get("/protected/").body().contains("Logged in as alice"));
		// A new browser that POSTs the same fields, with no request saved before, gets the login
		// form and is not logged in.
		assertTrue(cServer.browser().post("/protected/", "username=alice&credentials=secret").body().contains(LOGIN_FORM));
	}

	/**
	 * BigInteger with signum 1 reads the digest as non-negative. %032x pads with zeros to 32 hex
	 * digits, so a digest that starts with a zero byte keeps its full length.
	 */
	static String md5(String pText) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Builds a Digest Authorization header with qop=auth. HA1 is md5(user:realm:password), HA2 is
	 * md5(GET:/protected/), and the response is md5(HA1:nonce:nc:cnonce:qop:HA2). nc and cnonce
	 * are fixed values. The realm and uri must match what the server checks, or even the right
	 * password fails.
	 */
	static String digest(String pUser, String pPassword, String pNonce) throws Exception {
		String lHA1 = md5(pUser + ":Security example:" + pPassword);
		String lResponse = md5(lHA1 + ":" + pNonce + ":00000001:c0ffee:auth:" + md5("GET:/protected/"));
		return "Digest username=\"" + pUser + "\", realm=\"Security example\", nonce=\"" + pNonce
				+ "\", uri=\"/protected/\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + lResponse + "\"";
	}

	@Test
	public void digestChallengesAndLogsInAgainstTheDatabasePassword() throws Exception {
		try (ExampleServer lServer = new ExampleServer(".SecurityFilter.Interface", "Digest").start()) {
			HttpResponse<String> lChallenge = lServer.browser().get("/protected/");
			assertEquals(401, lChallenge.statusCode());
			// matches() must cover the whole WWW-Authenticate header, and group 1 captures the
			// nonce that both logins below reuse.
			Matcher lNonce = Pattern.compile("^Digest realm=\"Security example\", nonce=\"(\\w+)\", qop=\"auth\"$")
					.matcher(lChallenge.headers().firstValue("WWW-Authenticate").get());
			assertTrue(lNonce.matches());
			assertTrue(lServer.browser().get("/protected/", "Authorization", digest("alice", "secret", lNonce.group(1))).body()
					.contains("Logged in as alice"));
			// The same nonce with a wrong password gives a new 401 challenge, not a login.
			assertEquals(401, lServer.browser().get("/protected/", "Authorization", digest("alice", "wrong", lNonce.group(1))).statusCode());
		}
		// The default server, whose interface is not Digest, answers a Digest header with its
		// login form.
		assertTrue(cServer.browser().get("/protected/", "Authorization", digest("alice", "wrong", "n")).body().contains(LOGIN_FORM));
	}

	static String basic(String pUserPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(pUserPassword.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void basicLogsInAndChallengesWhenItIsTheInterface() throws Exception {
		assertTrue(cServer.browser().get("/protected/", "Authorization", basic("alice:secret")).body().contains("Logged in as alice"));
		try (ExampleServer lServer = new ExampleServer(".SecurityFilter.Interface", "Basic").start()) {
			HttpResponse<String> lChallenge = lServer.browser().get("/protected/", "Authorization", basic("nobody:wrong"));
			assertEquals(401, lChallenge.statusCode());
			// Compared as an exact string, so the upper-case BASIC scheme is part of what is
			// checked.
			assertEquals("BASIC realm=\"Security example\"", lChallenge.headers().firstValue("WWW-Authenticate").get());
		}
	}

	@Test
	public void formRepostsTheSavedRequestOrGoesBackWithTheReason() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// This first GET is the request that is saved, query included, for the form to repost.
		lBrowser.get("/protected/index.jsp?page=2");
		HttpResponse<String> lFailed = lBrowser.post("/protected/index.jsp?page=2", "username=alice&credentials=wrong");
		// A failed login redirects back to the full URL of the saved request.
		assertEquals(cServer.base + "/protected/index.jsp?page=2", lFailed.headers().firstValue("Location").get());
		// Following that redirect shows why the login failed.
		assertTrue(lBrowser.get("/protected/index.jsp?page=2").body().contains("Password incorrect"));
		// A POST without the credentials field asks to fill in the form.
		assertTrue(lBrowser.post("/protected/index.jsp?page=2", "username=alice").body().contains("Please fill in"));
		// The right password reposts the saved request, and its page comes back in this same
		// response.
		assertTrue(lBrowser.post("/protected/index.jsp?page=2", "username=alice&credentials=secret").body().contains("Logged in as alice"));
	}

	@Test
	public void formRedirectsWithRedirectSet() throws Exception {
		// With Redirect true, a successful login answers with a redirect to the saved request
		// instead of reposting it.
		try (ExampleServer lServer = new ExampleServer(".SecurityInterfaceForm.Redirect", "true").start()) {
			ExampleServer.Browser lBrowser = lServer.browser();
			HttpResponse<String> lResponse = lBrowser.login("/protected/index.jsp?page=2", "alice", "secret");
			assertEquals(lServer.base + "/protected/index.jsp?page=2", lResponse.headers().firstValue("Location").get());
			assertTrue(lBrowser.get(lResponse.headers().firstValue("Location").get()).body().contains("Logged in as alice"));
		}
	}

	@Test
	public void formRepostGoesToTheMappedHost() throws Exception {
		try (ExampleServer lServer = new ExampleServer().start()) {
			// Hostmap group 1 maps this server's host:port to cServer's, so the repost after login
			// goes to the other server.
			lServer.set(".SecurityInterfaceForm.hostmap", "1", ".SecurityInterfaceForm.hostmap1.from", "127.0.0.1:" + lServer.port,
					".SecurityInterfaceForm.hostmap1.to", "127.0.0.1:" + cServer.port);
			// the other server does not know the session, so it answers with its login page
			assertTrue(lServer.browser().login("/protected/", "alice", "secret").body().contains(LOGIN_FORM));
		}
	}

	@Test
	public void formRepostGoesBackToThisServerWithThePathInfoAndEveryCookie() throws Exception {
		ExampleServer.Browser lBrowser = cServer.browser();
		// the public host name, as a proxy in front of the server sends it
		String[] lHost = { "Host", "security.invalid" };
		// The Host pair is sent with the request as an extra header.
		lBrowser.get("/protected/path/a", lHost);
		HttpResponse<String> lResponse = lBrowser.post("/protected/path/a", "username=alice&credentials=secret", lHost);
		// The repost reached this server even though Host named a .invalid name that cannot be
		// resolved, and the path info /a of /protected/path/a came through.
		assertEquals("path info: /a", lResponse.body());
		// Both cookies set by the reposted response reach the browser.
		assertTrue(lResponse.headers().allValues("Set-Cookie").containsAll(List.of("first=1", "second=2")));
	}
}
