/*
 * Captures an incoming servlet request's URL, method, session id, server and local address and
 * port, paths, query string, cookies, headers, locales and parameters, so the request can be
 * replayed later. The constructor copies everything at once; setSessionId and
 * addAdditionalParameter can then change what a replay sends. repostRequest rebuilds the request
 * with Commons HttpClient and sends it to the local address and port, or to a mapped host. It then
 * copies the reply's status, headers and body into the given servlet response. redirect instead
 * sends the client back to the saved URL with its query string.
 */
package nl.zenvaro.securityfilter;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ArrayUtil;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

public class SavedRequest
{
    public static final String SOURCECODE_VERSION = "$Revision: 1.22 $";

    // class logger
    static Logger cLog4J = Logger.getLogger(SecurityFilter.class.getName());

    private boolean iIsSecure = false;
    private String iURL = null;
    private String iMethod = null;
    private String iSessionId = null;
    private String iHost = null;
    private int iPort = 80;
    private String iLocalAddr = null;
    private int iLocalPort = 80;
    private String iContextPath = null;
    private String iServletPath = null;
    private String iURI = null;
    private String iQueryString = null;

    /**
     * iCookies holds servlet Cookie objects and iLocales holds Locale objects, in the order the
     * container returned them.
     */
    private List iCookies = new ArrayList();
    private List iLocales = new ArrayList();
    /**
     * iHeaders maps a header name to all its values joined into one string, and iParameters maps a
     * parameter name to its String[] values.
     */
    private Map iHeaders = new HashMap();
    private Map iParameters = new HashMap();
    /**
     * Each name maps to a single String, so adding the same name twice keeps only the last value.
     */
    private Map iAdditionalParameters = new HashMap();

    public SavedRequest(HttpServletRequest pRequest)
    {
        saveRequest(pRequest);
    }

    private void saveRequest(HttpServletRequest pRequest)
    {
        iURL = pRequest.getRequestURL().toString();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, URL = " + iURL);
        iIsSecure = pRequest.isSecure();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, IsSecure = " + iIsSecure);
        iMethod = pRequest.getMethod();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, Method = " + iMethod);
        // getSession() creates a session when none exists yet, so a session id is always stored
        // here. repostRequest sends it as the JSESSIONID cookie.
        iSessionId = pRequest.getSession().getId();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, SessionId = " + iSessionId);
        iHost = pRequest.getServerName();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, Host = " + iHost);
        iPort = pRequest.getServerPort();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, Port = " + iPort);
        iLocalAddr = pRequest.getLocalAddr();
        iLocalPort = pRequest.getLocalPort();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, received on " + iLocalAddr + ":" + iLocalPort);
        iContextPath = pRequest.getContextPath();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, ContextPath = " + iContextPath);
        iServletPath = pRequest.getServletPath();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, ServletPath = " + iServletPath);
        iURI = pRequest.getRequestURI();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, URI = " + iURI);
        iQueryString = pRequest.getQueryString();
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, QueryString = " + iQueryString);

        // getCookies returns null, not an empty array, when the request carries no cookies; hence
        // the check.
        Cookie[] lCookies = pRequest.getCookies();
        if (lCookies != null)
            for (int i = 0; i < lCookies.length; i++)
            {
                iCookies.add(lCookies[i]);
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("saving request, cookie = " + lCookies[i].getDomain() + "/" + lCookies[i].getName()
                        + "=" + lCookies[i].getValue() + "," + lCookies[i].getPath() + "," + lCookies[i].getMaxAge()
                        + "," + lCookies[i].getSecure());

            }

        for (Enumeration names = pRequest.getHeaderNames(); names.hasMoreElements();)
        {
            String lName = (String) names.nextElement();
            for (Enumeration lValues = pRequest.getHeaders(lName); lValues.hasMoreElements();)
            {
                String lValue = (String) lValues.nextElement();
                iHeaders.put(lName, iHeaders.containsKey(lName) ? iHeaders.get(lName) + ", " + lValue : lValue);
                if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, header = " + lName + "=" + lValue);
            }
        }

        for (Enumeration lLocales = pRequest.getLocales(); lLocales.hasMoreElements();)
        {
            Locale lLocale = (Locale) lLocales.nextElement();
            iLocales.add(lLocale);
            if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, locale = " + lLocale.toString());
        }
        // The container's parameter map holds query-string values and, for form posts, values from
        // the body, each as a String[].
        Map lParameters = pRequest.getParameterMap();
        for (Iterator lParamNames = lParameters.keySet().iterator(); lParamNames.hasNext();)
        {
            String lParamName = (String) lParamNames.next();
            String[] lParamValues = (String[]) lParameters.get(lParamName);
            iParameters.put(lParamName, lParamValues);
            if (cLog4J.isDebugEnabled())
                cLog4J.debug("saving request, parameter " + lParamName + "=" + ArrayUtil.deepToString(lParamValues));
        }
    }

    public void repostRequest(HttpServletResponse pResponse) throws ServletException
    {
        repostRequest(pResponse, null);
    }

    /**
     * pHostMap keys are "host:port" strings built from the saved server name and port, and its
     * values are target "host:port" strings. Without a matching key, the replay goes to the local
     * address and port on which the original request arrived.
     */
    public void repostRequest(HttpServletResponse pResponse, Map pHostMap) throws ServletException
    {
        HttpClient lHttpClient = new HttpClient();

        String lHostPort = iHost + ":" + iPort;
        // not mapped, the request goes back to this server, where it was received
        String lHost = iLocalAddr;
        int lPort = iLocalPort;

        if (pHostMap != null && pHostMap.containsKey(lHostPort))
        {
            // the host and port combination is mapped to another 
            // host and port combination. We want to send the actual request
            // to that other host and port combination.

            lHostPort = (String) pHostMap.get(lHostPort);

            // The mapped value must hold a host and a port separated by a colon. Otherwise
            // nextToken throws NoSuchElementException, or parseInt throws NumberFormatException.
            // For example, "app1:8080" gives host "app1" and port 8080.
            StringTokenizer lHostportSplitter = new StringTokenizer(lHostPort, ":");
            lHost = lHostportSplitter.nextToken();
            String lPortStr = lHostportSplitter.nextToken();
            lPort = Integer.parseInt(lPortStr);

            if (cLog4J.isDebugEnabled())
                cLog4J.debug("Host mapped from " + iHost + ":" + iPort + " to " + lHost + ":" + lPort);
        }

        // The scheme follows the original request's isSecure flag, not the target host, so a
        // secure request is replayed over HTTPS even to a mapped host.
        if (iIsSecure)
        {
            if (cLog4J.isDebugEnabled())
                cLog4J.debug("Request is secure, using HTTPS for " + lHost + ":" + lPort);
            Protocol lHttps = Protocol.getProtocol("https");
            lHttpClient.getHostConfiguration().setHost(lHost, lPort, lHttps);
        }
        else
        {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Regular request for " + lHost + ":" + lPort);
            lHttpClient.getHostConfiguration().setHost(lHost, lPort);
        }

        // Only the path is used, because the host and port are already set on the client's host
        // configuration.
        String lURL = iURI;
        if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, URL = " + lURL);

        HttpMethod lHttpMethod = null;
        String lQueryString = iQueryString;
        // Only POST (in any case) keeps its method; every other method is replayed as GET.
        if (iMethod.equalsIgnoreCase("post"))
        {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, Method = POST ");

            PostMethod lPostMethod = new PostMethod(lURL);
            lHttpMethod = lPostMethod;

            // Each value of a multi-valued parameter becomes its own pair, so a=1 and a=2 are both
            // posted.
            for (Iterator lParameterIter = iParameters.entrySet().iterator(); lParameterIter.hasNext();)
            {
                Map.Entry lEntry = (Map.Entry) lParameterIter.next();
                String lName = (String) lEntry.getKey();
                String[] lValue = (String[]) lEntry.getValue();
                if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, parameter = " + lName + "=" + lValue);
                for (int i = 0; i < lValue.length; i++)
                {
                    lPostMethod.addParameter(new NameValuePair(lName, lValue[i]));
                }
            }

            // Additional parameters are posted after the saved ones.
            for (Iterator lParameterIter = iAdditionalParameters.entrySet().iterator(); lParameterIter.hasNext();)
            {
                Map.Entry lEntry = (Map.Entry) lParameterIter.next();
                String lName = (String) lEntry.getKey();
                String lValue = (String) lEntry.getValue();
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("recreating request, additional parameter = " + lName + "=" + lValue);
                lPostMethod.addParameter(lName, lValue);
            }
        }
        else
        {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, Method = GET ");
            GetMethod lGetMethod = new GetMethod(lURL);

            for (Iterator lParameterIter = iAdditionalParameters.entrySet().iterator(); lParameterIter.hasNext();)
            {
                Map.Entry lEntry = (Map.Entry) lParameterIter.next();
                String lName = (String) lEntry.getKey();
                String lValue = (String) lEntry.getValue();
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("recreating request, additional parameter = " + lName + "=" + lValue);
                // A null query string becomes empty first, so no leading "&" is written. For
                // example, saved "x=1" plus additional "ret"="a b" gives "x=1&ret=a+b". Only the
                // added pairs are URL-encoded; the saved query string is kept as received.
                if (lQueryString == null) lQueryString = "";
                if (lQueryString.length() > 0) lQueryString = lQueryString + "&";
                lQueryString = lQueryString + URLEncoder.encode(lName, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(lValue, StandardCharsets.UTF_8);
            }
            lHttpMethod = lGetMethod;
        }
        if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, QueryString = " + lQueryString);
        // For POST too, the saved query string stays on the URL while the parameters go into the
        // body.
        lHttpMethod.setQueryString(lQueryString);

        boolean lSessionIdSet = false;
        lHttpClient.getState().setCookiePolicy(CookiePolicy.COMPATIBILITY);
        for (int i = 0; i < iCookies.size(); i++)
        {
            Cookie lCookie = (Cookie) iCookies.get(i);

            // Cookies received from a client usually carry no domain or path, so the target host
            // and the context path are used in their place. This lets the client state send them
            // to the replay target.
            String lDomain = lCookie.getDomain() == null ? lHost : lCookie.getDomain();
            String lPath = lCookie.getPath() == null ? iContextPath : lCookie.getPath();
            // don't send the JSESSIONID cookie; the current session id is added below
            if (lCookie.getName().equals("JSESSIONID"))
            {
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("recreating request, ignoring cookie = " + lDomain + "/" + lCookie.getName() + "="
                        + lCookie.getValue() + "," + lPath + "," + lCookie.getMaxAge() + "," + lCookie.getSecure());
            }
            else
            {
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("recreating request, cookie = " + lDomain + "/" + lCookie.getName() + "="
                        + lCookie.getValue() + "," + lPath + "," + lCookie.getMaxAge() + "," + lCookie.getSecure());
                org.apache.commons.httpclient.Cookie lHttpCookie = new org.apache.commons.httpclient.Cookie(
                        lDomain, lCookie.getName(), lCookie.getValue(), lPath, lCookie.getMaxAge(),
                        lCookie.getSecure());
                lHttpClient.getState().addCookie(lHttpCookie);

                // add a convenient boolean to later know whether 
                // we need to manually add a sessionId cookie.
                if (lHttpCookie.getName().equals("JSESSIONID")) lSessionIdSet = true;
            }
        }
        // Adds a JSESSIONID cookie with the stored session id, possibly replaced by setSessionId,
        // so the replay runs in that session. It is a session cookie (max age -1), not marked
        // secure, scoped to the target host and context path.
        if (!lSessionIdSet)
        {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, force add JSESSION cookie = " + iSessionId);
            org.apache.commons.httpclient.Cookie lHttpCookie = new org.apache.commons.httpclient.Cookie(lHost,
                    "JSESSIONID", iSessionId, iContextPath, -1, false);
            lHttpClient.getState().addCookie(lHttpCookie);
        }

        for (Iterator lHeaderIter = iHeaders.entrySet().iterator(); lHeaderIter.hasNext();)
        {
            Map.Entry lEntry = (Map.Entry) lHeaderIter.next();
            String lName = (String) lEntry.getKey();
            String lValue = (String) lEntry.getValue();
            // don't send the cookie and content-length headers
            if (!lName.equalsIgnoreCase("cookie") && !lName.equalsIgnoreCase("content-length"))
            {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("recreating request, header = " + lName + "=" + lValue);
                lHttpMethod.addRequestHeader(lName, lValue);
            }
        }

        // A status of -1 means no reply yet and keeps the loop going.
        int lAttempt = 0;
        int lStatusCode = -1;
        while (lStatusCode == -1)
        {
            try
            {
                lAttempt++;
                if (cLog4J.isDebugEnabled()) cLog4J.debug("posting... (" + lHttpClient + ")");
                lStatusCode = lHttpClient.executeMethod(lHttpMethod);
                if (cLog4J.isDebugEnabled()) cLog4J.debug("------------------------------");
                if (cLog4J.isDebugEnabled()) cLog4J.debug("we're back after posting, status = " + lStatusCode);
            }
            catch (HttpRecoverableException lException)
            {
                // A recoverable failure is retried. Attempts 1 to 3 retry, and a failure on
                // attempt 4 (lAttempt = 4 > 3) releases the connection and throws, so at most four
                // sends are made. This catch comes before the IOException catch because that
                // exception is a subtype of IOException.
                if (lAttempt > 3)
                {
                    lHttpMethod.releaseConnection();
                    throw new ServletException(lException);
                }
                else if (cLog4J.isDebugEnabled()) 
                    cLog4J.debug("failed, retrying... (" + lAttempt + "): " + lException);
            }
            catch (IOException lException)
            {
                // Any other I/O failure ends the replay at once, without a retry.
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Failed to download request response." + lException);
                lHttpMethod.releaseConnection();
                throw new ServletException(lException);
            }
        }

        if (cLog4J.isDebugEnabled()) cLog4J.debug("copying status to reply, status = " + lStatusCode);
        // The status is copied first, before headers and body are written to the response.
        pResponse.setStatus(lStatusCode);

        if (cLog4J.isDebugEnabled()) cLog4J.debug("reading body...");
        byte[] lResponseBody = null;
        try
        {
            // The whole reply body is read into memory. The connection must still be open here, so
            // releaseConnection comes only after the body and headers are read.
            lResponseBody = lHttpMethod.getResponseBody();
        }
        catch (IOException e)
        {
            lHttpMethod.releaseConnection();
            throw new ServletException(e);
        }
        if (cLog4J.isDebugEnabled()) cLog4J.debug((lResponseBody == null ? "null" : "" + lResponseBody.length) + " bytes read");

        // response headers that are not copied to the original response
        List lDisallowedHeaders = new ArrayList();
        // Transfer-Encoding is dropped because the body is written back in one piece with an
        // explicit Content-Length. The match is case-sensitive.
        lDisallowedHeaders.add("Transfer-Encoding");
        List lCopiedHeaders = new ArrayList();

        Header[] lHeaders = lHttpMethod.getResponseHeaders();
        if (cLog4J.isDebugEnabled())
            cLog4J.debug("response contains " + lHeaders.length + " headers, " + "writing headers to original request");
        for (int i = 0; i < lHeaders.length; i++)
        {
            if (!lDisallowedHeaders.contains(lHeaders[i].getName()))
            {
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("header: " + lHeaders[i].getName() + " = " + lHeaders[i].getValue());
                // a header replaces the one of this response, but a repeated header or a cookie is added
                if (lCopiedHeaders.contains(lHeaders[i].getName()) || lHeaders[i].getName().equalsIgnoreCase("Set-Cookie"))
                    pResponse.addHeader(lHeaders[i].getName(), lHeaders[i].getValue());
                else
                    pResponse.setHeader(lHeaders[i].getName(), lHeaders[i].getValue());
                lCopiedHeaders.add(lHeaders[i].getName());
            }
            else if (cLog4J.isDebugEnabled())
                cLog4J.debug("ignored header: " + lHeaders[i].getName() + " = " + lHeaders[i].getValue());
        }

        lHttpMethod.releaseConnection();

        // With a null body, neither a content length nor a body is written; only the status and
        // headers are passed on.
        if (lResponseBody != null)
            try
            {
                if (cLog4J.isDebugEnabled())
                    cLog4J.debug("sending received body (" + lResponseBody.length + " bytes) as my response");
                pResponse.setContentLength(lResponseBody.length);
                pResponse.getOutputStream().write(lResponseBody);
                pResponse.getOutputStream().flush();
            }
            catch (IOException e)
            {
                throw new ServletException(e);
            }
        if (cLog4J.isDebugEnabled()) cLog4J.debug("done.");
    }

    public void redirect(HttpServletRequest request, HttpServletResponse response)
    throws ServletException
    {
        try
        {
            // Only the URL and query string are sent back, so a POST body and any additional
            // parameters are not part of the redirect. For example, URL ".../app/page" with query
            // "a=1" redirects to ".../app/page?a=1".
            response.sendRedirect(iURL + (iQueryString == null ? "" : ("?" + iQueryString)));
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
    }

    /**
     * 
     * @return Returns the iURL.
     */
    public String getURL()
    {
        // The container rebuilt this URL with scheme, host, port and path, but without the query
        // string.
        return iURL;
    }

    public void setSessionId(String pSessionId)
    {
        // Replaces the id that repostRequest sends as JSESSIONID, so a replay can run in a session
        // other than the one the request was saved in.
        iSessionId = pSessionId;
    }

    public void addAdditionalParameter(String pName, String pValue)
    {
        if (cLog4J.isDebugEnabled()) cLog4J.debug("saving request, additional parameter " + pName);
        // The value is added to the POST body or appended, encoded, to the GET query string when
        // the request is reposted.
        iAdditionalParameters.put(pName, pValue);
    }
}
