package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * The example web app (example/, its web.xml and configuration.properties) in Jetty on a loopback
 * port, with settings that a test changes until close(): a class rule, or started by a test. The
 * filters read their settings on their first request.
 */
public class ExampleServer extends ExternalResource implements AutoCloseable {
	private final Server iServer = new Server(new InetSocketAddress("127.0.0.1", 0));
	private final Map<String, String> iSaved = new HashMap<String, String>();
	private final String[] iSettings;
	public String base;
	public int port;

	public ExampleServer(String... pSettings) {
		iSettings = pSettings;
	}

	public ExampleServer start() throws Exception {
		Configuration.ClassList.setServerDefault(iServer).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext lContext = new WebAppContext("example", "/");
		// what an application does with the static helpers: /emulate?user=alice logs in, /emulate logs out,
		// each answering with the logged in principal
		lContext.addServlet(EmulateServlet.class, "/emulate");
		lContext.addServlet(PathInfoServlet.class, "/protected/path/*");
		iServer.setHandler(lContext);
		iServer.start();
		port = ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
		base = "http://127.0.0.1:" + port;
		// the example's SIAM server and application URL, on this port
		set(".SecurityInterfaceSSO.sso.1.Host", "127.0.0.1", ".SecurityInterfaceSSO.sso.1.Port", "" + port,
				".SecurityInterfaceSSO.sso.1.ApllicationURL", base + "/protected/");
		set(iSettings);
		return this;
	}

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		try {
			close();
		} catch (Exception lException) {
			throw new IllegalStateException(lException);
		}
	}

	/** Sets key, value, key, value... ; a null value removes the key. */
	public void set(String... pSettings) {
		ConfigurationProperties lProperties = ConfigurationProperties.get();
		for (int i = 0; i < pSettings.length; i += 2) {
			String lKey = pSettings[i].startsWith(".") ? "nl.zenvaro.securityfilter" + pSettings[i] : pSettings[i];
			if (!iSaved.containsKey(lKey))
				iSaved.put(lKey, lProperties.getProperty(lKey));
			if (pSettings[i + 1] == null)
				lProperties.remove(lKey);
			else
				lProperties.setProperty(lKey, pSettings[i + 1]);
		}
	}

	@Override
	public void close() throws Exception {
		for (Map.Entry<String, String> lEntry : iSaved.entrySet())
			if (lEntry.getValue() == null)
				ConfigurationProperties.get().remove(lEntry.getKey());
			else
				ConfigurationProperties.get().setProperty(lEntry.getKey(), lEntry.getValue());
		iServer.stop();
	}

	public Browser browser() {
		return new Browser();
	}

	/** The first value that the SQL gives in the example's H2 database, or null. */
	public static String query(String pSql, Object... pParameters) throws SQLException {
		try (Connection lConnection = DriverManager.getConnection(ConfigurationProperties.get().get("example.JdbcUrl"), "sa", "");
				java.sql.PreparedStatement lStatement = lConnection.prepareStatement(pSql)) {
			for (int i = 0; i < pParameters.length; i++)
				lStatement.setObject(i + 1, pParameters[i]);
			if (!lStatement.execute())
				return null;
			ResultSet lResult = lStatement.getResultSet();
			return lResult.next() ? lResult.getString(1) : null;
		}
	}

	public static class EmulateServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
			if (pRequest.getParameter("user") != null)
				SecurityFilter.emulateLogin(pRequest.getSession(), pRequest.getParameter("user"));
			else
				SecurityFilter.logout(pRequest);
			pResponse.getWriter().print("logged in: " + SecurityFilter.getLoggedInPrincipal(pRequest));
		}
	}

	/** A guarded page that shows its path info and sets two cookies. */
	public static class PathInfoServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
			pResponse.addCookie(new Cookie("first", "1"));
			pResponse.addCookie(new Cookie("second", "2"));
			pResponse.getWriter().print("path info: " + pRequest.getPathInfo());
		}
	}

	/** A client that keeps its cookies and does not follow redirects. */
	public class Browser {
		private final CookieManager iCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		private final HttpClient iClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(iCookies).build();

		public String sessionId() {
			return iCookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
		}

		public HttpResponse<String> get(String pPath, String... pHeaders) throws IOException, InterruptedException {
			return send(HttpRequest.newBuilder().GET(), pPath, pHeaders);
		}

		/** A form POST of name=value&amp;... */
		public HttpResponse<String> post(String pPath, String pForm, String... pHeaders) throws IOException, InterruptedException {
			return send(HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(pForm))
					.header("Content-Type", "application/x-www-form-urlencoded"), pPath, pHeaders);
		}

		public HttpResponse<String> send(HttpRequest.Builder pBuilder, String pPath, String... pHeaders)
				throws IOException, InterruptedException {
			pBuilder.uri(URI.create(pPath.startsWith("http") ? pPath : base + pPath));
			for (int i = 0; i < pHeaders.length; i += 2)
				pBuilder.header(pHeaders[i], pHeaders[i + 1]);
			return iClient.send(pBuilder.build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Logs in through the login form of a guarded page. */
		public HttpResponse<String> login(String pPath, String pUsername, String pPassword) throws IOException, InterruptedException {
			get(pPath);
			return post(pPath, "username=" + pUsername + "&credentials=" + pPassword);
		}
	}
}
