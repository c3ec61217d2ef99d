/*
 * Stand-in for the maker's nl.zenvaro.servlets library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.servlets.log4j;

import javax.servlet.ServletRequest;

import org.apache.log4j.NDC;

public class Log4jServlet
{
  /** Makes the request's remote address this thread's log4j NDC. */
  public static void setNDC(ServletRequest pRequest)
  {
    NDC.clear();
    NDC.push(pRequest.getRemoteAddr());
  }
}
