package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Java documentation for FORM based authentication. Below is an example web.xml
 * to set this up.
 * <p/>
 * <pre>
 * -- &lt;?xml version=&quot;1.0&quot; encoding=&quot;utf-8&quot;?&gt;
 * &lt;web-app version=&quot;2.2&quot;&gt;
 *
 * &lt;filter&gt;
 * &lt;filter-name&gt;SecurityFilter&lt;/filter-name&gt;
 * &lt;filter-class&gt;nl.zenvaro.securityfilter.SecurityFilter&lt;/filter-class&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;type&lt;/p-name&gt;
 * &lt;p-value&gt;formbased|form&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;LoginHandler&lt;/p-name&gt;
 * &lt;p-value&gt;nl.zenvaro.securityfilter.sample.DummyLoginHandler&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;!-- set LoginPage to the name of your login page or don't set it at all
 * --&gt;
 * &lt;p-name&gt;LoginPage&lt;/p-name&gt;
 * &lt;p-value&gt;/login.jsp&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;ReloginPage&lt;/p-name&gt;
 * &lt;p-value&gt;/relogin.jsp&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;OnAuthenticationFailed&lt;/p-name&gt;
 * &lt;p-value&gt;/login/loginfailed.jsp&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;OnReloginFailed&lt;/p-name&gt;
 * &lt;p-value&gt;/relogin/reloginfailed.jsp&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;Redirect&lt;/p-name&gt;
 * &lt;p-value&gt;true&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;hostmap&lt;/p-name&gt;
 * &lt;!-- change the number to the number of hostmappings you require --&gt;
 * &lt;p-value&gt;1&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;hostmap1.from&lt;/p-name&gt;
 * &lt;p-value&gt;www.example.com&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;p-name&gt;hostmap1.to&lt;/p-name&gt;
 * &lt;p-value&gt;extranet.example.com&lt;/p-value&gt;
 * &lt;/init-param&gt;
 * &lt;/filter&gt;
 * ... tag definitions skipped ...
 * &lt;filter-mapping&gt;
 * &lt;filter-name&gt;SecurityFilter&lt;/filter-name&gt;
 * &lt;url-pattern&gt;/protected/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * ... filter-mappings skipped ...
 * &lt;/web-app&gt;
 * </pre>
 * <p/>
 *
 * You can define init-parameters on two levels: specific for the security
 * interface, identical to the ones you use for the <code>SecurityFilter</code>.
 * The specific ones have precedence over the ones specified for the SecurityFilter.
 * <dl>
 *
 * <dt>LoginPage</dt>
 * <dd>If set, it dispatches the request to the page for the purpose of
 * login and re-login.</dd>
 * <dd>If not set then /login.jsp is used.</dd>
 * 
 * <dt>ReloginPage</dt>
 * <dd>If unset then ReloginPage defaults to LoginPage.</dd>
 * 
 * <dt>OnSubmitError</dt>
 * <dd>If set, the login data are incorrect and does not
 * follow the naming convention for the parameters then it dispatches the
 * request to this page.</dd>
 * <dd>If unset, such a request gets a 400 error.</dd>
 * 
 * <dt>OnAuthenticationFailed</dt>
 * <dd>If set, then the authentication failed and it dispatches the request to
 * this page. If unset then it redirects back to the requested URL.</dd>
 * 
 * <dt>OnReloginFailed</dt>
 * <dd>If set, then the user tried to login as a different person. If unset, then
 * OnAuthenticationFailed is used instead; if that is unset too, the system
 * redirects back to the requested URL.</dd>
 * 
 * <dt>Redirect</dt>
 * <dd>If set to true, then the original request is restored by redirecting
 * the browser back to it. Otherwise (default), the request is
 * restored by reposting the request with the browser.</dd>
 * </dl>
 * 
 * The hostmap settings are passed to SavedRequest when reposting the saved
 * request.
 */
public class SecurityInterfaceForm extends SecurityInterface {
	static public final String SOURCECODE_VERSION = "$Revision: 1.11 $";
	
    /**
     * log4j logger.
     */
    static Logger log4j = Logger.getLogger(SecurityInterfaceForm.class.getName());

    /**
     * Creates the security interface. Parameters prescribed by this interface
     * are:
     * 
     * <pre>
     *  &lt;init-param&gt;
     *   &lt;p-name&gt;type&lt;/p-name&gt;
     *   &lt;p-value&gt;formbased|form&lt;/p-value&gt;
     *  &lt;/init-param&gt;
     *  &lt;init-param&gt;
     *   &lt;p-name&gt;LoginPage&lt;/p-name&gt;
     *   &lt;p-value&gt;/login.jsp&lt;/p-value&gt;
     *  &lt;/init-param&gt;
     * </pre>
     * 
     * LoginPage is optional, if not set, /login.jsp is assumed.<br/>
     * <br/>
     * See class description above for more information.
     * 
     * @param pConfigurationProperties
     *            Configuration data for the security interface
     * @param securityFilter
     *            SecurityFilter
     */
    public SecurityInterfaceForm(ConfigurationProperties pConfigurationProperties, SecurityFilter securityFilter) throws ServletException {
        // Each page setting is looked up first for this interface, then for the SecurityFilter,
        // then given a default if one exists.
        iLoginPage = pConfigurationProperties.get2(this, "LoginPage");
        if (iLoginPage==null) iLoginPage = pConfigurationProperties.get2(securityFilter, "LoginPage");
        if (iLoginPage == null) iLoginPage = "/login.jsp";
        if (log4j.isDebugEnabled()) log4j.debug("LoginPage=" +iLoginPage);
        iReloginPage = pConfigurationProperties.get2(this, "ReloginPage");
        if (iReloginPage==null) iReloginPage = pConfigurationProperties.get2(securityFilter, "ReloginPage");
        // ReloginPage falls back to LoginPage, so both can point at the same form.
        if (iReloginPage == null) iReloginPage = iLoginPage;
        if (log4j.isDebugEnabled()) log4j.debug("ReloginPage=" + iReloginPage);
        iOnAuthenticationFailed = pConfigurationProperties.get2(this, "OnAuthenticationFailed");
        // OnAuthenticationFailed has no default. Null makes a failed login redirect back to the
        // requested URL.
        if (iOnAuthenticationFailed==null) iOnAuthenticationFailed = pConfigurationProperties.get2(securityFilter, "OnAuthenticationFailed");
        if (log4j.isDebugEnabled()) log4j.debug("OnAuthenticationFailed="+iOnAuthenticationFailed);
        iOnReloginFailed = pConfigurationProperties.get2(this, "OnReloginFailed");
        if (iOnReloginFailed==null) iOnReloginFailed = pConfigurationProperties.get2(securityFilter, "OnReloginFailed");
        // OnReloginFailed falls back to OnAuthenticationFailed. If both stay null, a failed
        // relogin redirects back to the requested URL.
        if (iOnReloginFailed==null) iOnReloginFailed = iOnAuthenticationFailed;
        if (log4j.isDebugEnabled()) log4j.debug("OnReloginFailed="+iOnReloginFailed);
        iOnSubmitError = pConfigurationProperties.get2(this, "OnSubmitError");
        if (iOnSubmitError==null) iOnSubmitError = pConfigurationProperties.get2(securityFilter, "OnSubmitError");
        if (log4j.isDebugEnabled()) log4j.debug("OnSubmitError="+iOnSubmitError);
        // Unlike the page settings, Redirect is read only at the interface level, with no
        // SecurityFilter-level fallback. Anything not recognised as true means repost.
        String lRedirect = pConfigurationProperties.get2(this, "Redirect");
        iRedirect = StringUtil.equalsTrueInSomeForm(lRedirect);
        if (log4j.isDebugEnabled()) log4j.debug("Redirect="+iRedirect);

        // read the hostmapping
        int lHostMappings = 0;
        try {
            // hostmap gives the number of mappings. With hostmap=2, the keys hostmap1.from/.to and
            // hostmap2.from/.to are read. Empty or unset means zero mappings. A non-number is
            // logged and also leaves zero, so construction still succeeds.
            String lString = pConfigurationProperties.get2(this, "hostmap");
            if (lString != null && lString.length() > 0)
                lHostMappings = Integer.parseInt(lString);
        } catch (NumberFormatException lException) {
            log4j.error(ExceptionUtil.getStacktrace(lException));
        }
        
        // A later index with the same from value replaces the earlier mapping in the map.
        for (int i = 1; i <= lHostMappings; i++) {
            String lFrom = pConfigurationProperties.get2(this, "hostmap" + i + ".from");
            String lTo = pConfigurationProperties.get2(this, "hostmap" + i + ".to");
            iHostMap.put(lFrom, lTo);
        }
        if (log4j.isDebugEnabled()) log4j.debug("HostMap="+iHostMap);
    }

    private String iLoginPage = null;
    private String iReloginPage = null;
    private String iOnAuthenticationFailed = null;
    private String iOnReloginFailed = null;
    private String iOnSubmitError = null;
    private boolean iRedirect = false;
    /**
     * Maps a host name from the saved request to the host used when reposting it. It is filled
     * only by the constructor.
     */
    private Map iHostMap = new HashMap();
   
    /**
     * Authenticates the request, see interface description in SecurityInterface.
     * 
     * The actual login is handled by doProcessLogin(). If no user is present
     * then the JSP login form is forwarded to.
     * 
     * see SecurityInterface.
     */
    @Override
    public Principal authenticate(SecurityFilter pSecurityFilter,
            HttpServletRequest pRequest, HttpServletResponse pResponse,
            Principal expiredPrincipal) throws ServletException {
        String lPageToBeShown;
    		try {
	        HttpSession lSession = pRequest.getSession();
	
	        if (log4j.isDebugEnabled()) log4j.debug("Is this request a FORM login?");
	        if (log4j.isDebugEnabled()) log4j.debug("Saved request present: "
                            + (lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST) == null ? "no" : "yes"));
	        if (log4j.isDebugEnabled()) log4j.debug("Method="+pRequest.getMethod());
	        if (log4j.isDebugEnabled()) log4j.debug("URL: "
                            + pRequest.getRequestURL()
                            + " == "
                            + (lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST) == null ? "<no session>"
                                    : ((SavedRequest) lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST)).getURL()));
	
	        // A POST to exactly the URL stored with the saved request counts as a login form
	        // submission. The query string takes no part in this, since getRequestURL() leaves it
	        // out. This only works if the login page, reached by forward, posts back to the
	        // protected address the browser is still showing.
	        if (lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST) != null
	                && "post".equalsIgnoreCase(pRequest.getMethod())
	                && pRequest
	                        .getRequestURL()
	                        .toString()
	                        .equals(
	                                ((SavedRequest) lSession
	                                        .getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST))
	                                        .getURL())) {
	            if (log4j.isDebugEnabled()) log4j.debug("FORM LOGIN!");
	            try {
	                return doProcessLogin(pSecurityFilter, pRequest, pResponse);
	            } catch (IOException lException) {
	                throw new ServletException(lException);
	            }
	        } else {
	            if (log4j.isDebugEnabled()) log4j.debug("Is this request a forward to FORM login?");
	            if (log4j.isDebugEnabled()) log4j.debug("Saved request present: "
	                            + (lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST) == null ? "no" : "yes"));
	            if (log4j.isDebugEnabled()) log4j.debug("Method=" + pRequest.getMethod());
	            if (log4j.isDebugEnabled()) log4j.debug("URL: " + pRequest.getRequestURL() + " must end with "
	                            + iLoginPage);
	
	            // A GET ending with the login page, while a saved request exists, is let through
	            // unauthenticated so that the login page itself can render. Without it, the
	            // forwarded page would be caught again and saved as the next request. The match is
	            // by suffix, so any URL ending in iLoginPage qualifies. A direct visit to the
	            // login page with no saved request falls to the branch below instead.
	            if (lSession.getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST) != null
	                    && "get".equalsIgnoreCase(pRequest.getMethod())
	                    && pRequest.getRequestURL().toString().endsWith(iLoginPage)) {
	                if (log4j.isDebugEnabled()) log4j.debug("FORWARD TO LOGIN FORM!");
	                if (log4j.isDebugEnabled()) log4j.debug("we are logging in using a login.jsp, continue to that page...");
	                // The login page is served without authentication. The saved request stays in
	                // place for the POST that follows.
	                return SecurityFilter.ALLOW_REQUEST_WITHOUT_AUTHENTICATION;
	            } else {
	                if (log4j.isDebugEnabled()) log4j.debug("FORM AUTHENTICATION!");
	                if (log4j.isDebugEnabled()) log4j.debug("persisting request in session under "
	                                + SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST);
	                // Any other protected request replaces the saved request in the session. Only
	                // the most recent one is replayed after a successful login.
	                SavedRequest lSavedRequest = new SavedRequest(pRequest);
	                // The extra parameter is stored with the saved request so that it travels
	                // along when the request is replayed after login.
	                lSavedRequest.addAdditionalParameter("ddservletSkipIpCheck", "yes");
	                lSession.setAttribute(
	                        SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST,
	                        lSavedRequest);
	
	                /*
	                 * Note. If the user is already logged in and he/she is not
	                 * yet reauthenticated then pRequest.getUserPrincipal()
	                 * returns the user and serves as a check for being reauthenticated
	                 */
	                try {
	                    if (pRequest.getUserPrincipal() == null) {
	                        if (log4j.isDebugEnabled()) log4j.debug("This is a regular login");
	                        lPageToBeShown = iLoginPage;
	                    } else {
	                        if (log4j.isDebugEnabled()) log4j.debug("This is a relogin");
	                        lPageToBeShown = iReloginPage;
	                    }
	                    if (log4j.isDebugEnabled()) log4j.debug("forwarding to " + lPageToBeShown);
                        // cache control for forms
                        ServletUtil.setNoCache(pResponse);
	                    // A forward, not a redirect, so the browser keeps the protected URL that
	                    // the form submission is compared against.
	                    pRequest.getRequestDispatcher(lPageToBeShown).forward(pRequest, pResponse);
	                    return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
	                } catch (IOException lException) {
	                    throw new ServletException(lException);
	                }
	            }
	        }
    		} catch (RuntimeException t) {
    			log4j.error(ExceptionUtil.describe(t));
    			throw t;
    		}
    }

    /**
     * A login occurs, so authenticate user and redirect. The code follows
     * this format (pseudo code):
     * 
     * <pre>
     *  if &lt;no session or no saved request&gt; throw error;
     *  if &lt;not username and/or not credentials&gt; handle error;
     *  else
     *      if request contains USERPRINCIPAL then
     *          if new username != username of USERPRINCIPAL then
     *              'already logged in as another user', handle error;
     *          end if;
     *      end if;
     *      ask security filter to authenticate username/password;
     *      if 'user authenticated' then
     *          save authentication info in session;
     *          redirect to or repost original request;
     *      else
     *          send client to page resulting from failed authentication;
     *      end if;
     *  end if;
     * </pre>
     * 
     * @param pSecurityFilter
     *            of course, not null
     * @param pRequest
     *            of course, not null
     * @param pResponse
     *            of course, not null
     * @return an instance of AuthenticationInProgress
     * @throws IOException
     *             on I/O failure
     * @throws ServletException
     *             on configuration failure
     */
    private Principal doProcessLogin(SecurityFilter pSecurityFilter,
            HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws IOException, ServletException {
        HttpSession lSession = pRequest.getSession();
        if (lSession == null) {
            throw new ServletException(
                    "SecurityFilterLoginServlet didn't find a session");
        }
        // A login submission is only recognised while a saved request exists, so its absence here
        // means the session changed between the check and this call.
        SavedRequest lSavedRequest = (SavedRequest) lSession
                .getAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST);
        if (lSavedRequest == null) {
            throw new ServletException(
                    "SecurityFilterLoginServlet didn't find a saved request");
        }
        String lUsername = pRequest.getParameter("username");
        String lCredentials = pRequest.getParameter("credentials");
        String lContext = pRequest.getParameter("context");
        if (log4j.isDebugEnabled()) log4j.debug("username = " + lUsername
                + (lContext == null ? "" : ", context = " + lContext));
        // Both username and credentials must be present; context is optional. OnSubmitError has no
        // fallback page, unlike the other failure pages: unset, the answer is a 400 error.
        if (lUsername == null || lCredentials == null) {
            log4j.warn("Improper data submitted");
            try {
                if (iOnSubmitError == null) {
                    pResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Improper data submitted");
                    return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
                }
                if (log4j.isDebugEnabled()) log4j.debug("forwarding to " + iOnSubmitError);
                pRequest.getRequestDispatcher(iOnSubmitError).forward(pRequest, pResponse);
                return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
            } catch (IOException lException) {
                throw new ServletException(lException);
            }
        } else {
            // check if request is not a second submit and the user is logged in
            // as somebody else
            Principal lCurrentPrincipal = pRequest.getUserPrincipal();
            // A logged-in user may only re-authenticate as the same name, compared
            // case-sensitively with String.equals. A different name is rejected before the filter
            // authenticates anything. The same name falls through to a normal authentication.
            if (lCurrentPrincipal != null) {
                if (log4j.isDebugEnabled()) log4j.debug("This is a relogin for " + lCurrentPrincipal.getName());
                if (!(lCurrentPrincipal.getName().equals(lUsername))) {
                    pSecurityFilter.writeToAccesLog(pRequest, lUsername,
                            "login failed - relogin not for same user");
                    if (log4j.isDebugEnabled()) log4j.debug("Relogin is not for the same user");
                    try {
                        if (iOnReloginFailed==null) {
                            // return to self
                            if (log4j.isDebugEnabled()) log4j.debug("'on relogin failed' not set in the configuration, going to self");
                            // Going back to self rebuilds the URL from the context path, servlet
                            // path and query string, leaving out any path info. The saved request
                            // stays in the session, so the redirected GET lands in the login or
                            // relogin forward again.
                            String lUrl = pRequest.getContextPath() +
                                pRequest.getServletPath() +
                                (pRequest.getQueryString() == null ? "" : "?" + pRequest.getQueryString());
                            if (log4j.isDebugEnabled()) log4j.debug("redirecting to " + lUrl);
                            pResponse.sendRedirect(lUrl);
                            return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
                        } else {
                            if (log4j.isDebugEnabled()) log4j.debug("forwarding to " + iOnReloginFailed);
                            pRequest.getRequestDispatcher(iOnReloginFailed).forward(pRequest, pResponse);
                            return SecurityFilter.AUTHENTICATION_IN_PROGRESS;                                    
                        }
                    } catch (IOException lException) {
                        throw new ServletException(lException);
                    }
                }
            }

            // first remove the current reason so we can distill the reason
            lSession
                    .removeAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON);
            // The reason attribute was cleared just before this call. Any reason present after it
            // therefore belongs to this attempt only.
            Principal lPrincipal = pSecurityFilter.authenticate(pRequest,
                    lUsername, lCredentials, lContext);
            if (log4j.isDebugEnabled()) log4j.debug("Authenticated as " + lPrincipal);
            if (lPrincipal == null) {
                pSecurityFilter.writeToAccesLog(pRequest, lUsername,
                        "login failed");
                if (log4j.isDebugEnabled()) log4j.debug("Authentication failed");
                try {
                    if (iOnAuthenticationFailed==null) {
                        // return to self
                        if (log4j.isDebugEnabled()) log4j.debug("authenticatin failed, OnAuthenticationFailed not set in the configuration, going to self");
                        String lUrl = pRequest.getContextPath() +
                            pRequest.getServletPath() +
                            (pRequest.getQueryString() == null ? "" : "?" + pRequest.getQueryString());
                        if (log4j.isDebugEnabled()) log4j.debug("redirecting to " + lUrl);
                        pResponse.sendRedirect(lUrl);
                        return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
                    } else {
                        if (log4j.isDebugEnabled()) log4j.debug("authenticatin failed, forwarding to " + iOnAuthenticationFailed);
                        pRequest.getRequestDispatcher(iOnAuthenticationFailed).forward(pRequest, pResponse);
                        return SecurityFilter.AUTHENTICATION_IN_PROGRESS;                            
                    }
                } catch (IOException lException) {
                    throw new ServletException(lException);
                }
            } else {
                if (log4j.isDebugEnabled()) log4j.debug("Removing saved request from session");
                // Drop the saved request before storing the principal. A later POST to the same
                // URL is then no longer taken for a login submission.
                lSession
                        .removeAttribute(SecurityFilter.SESSIONATTRIBUTE_SAVEDREQUEST);
                // Store the principal before writing the access log and replaying the request, so
                // the replayed request finds the user already logged in.
                SecurityFilter.storePrincipal(lSession, lPrincipal);
                pSecurityFilter.writeToAccesLog(pRequest,
                        lPrincipal.getName(), "login succeeded");
                SecurityFilter.updateTimestamp(lSession);
                // a new session id for the logged in session, which the replayed request carries
                lSavedRequest.setSessionId(pRequest.changeSessionId());
                // Redirect restores the original request without the host map. Only the repost
                // path rewrites hosts through iHostMap.
                if (iRedirect) {
                   // redirect
                   if (log4j.isDebugEnabled()) log4j.debug("Redirecting to the orginal (prelogin) request...");
                   lSavedRequest.redirect(pRequest, pResponse);
                } else {
                   // repost
                   if (log4j.isDebugEnabled()) log4j.debug("Sending the orginal (prelogin) request...");
                   // the hostmapping feature
                   lSavedRequest.repostRequest(pResponse, iHostMap);
                }
                // Even on success the principal is not returned. The response now holds the
                // redirect or repost of the original request, and that replayed request is what
                // continues.
                return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
            }
        }
    }
}
