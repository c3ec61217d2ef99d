/*
 * Stand-in for the maker's nl.zenvaro.servlets library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.servlets.log4j;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.NDC;

public class InitServlet
{
  /** Makes the request's remote address and session id this thread's log4j NDC. */
  public static void setNDC(HttpServletRequest pRequest)
  {
    Log4jServlet.setNDC(pRequest);
    NDC.push(String.valueOf(pRequest.getRequestedSessionId()));
  }
}
