/*
 * Stand-in for the maker's nl.zenvaro.servlets library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.servlets;

import javax.servlet.http.HttpServletResponse;

public class ServletUtil
{
  /** Tells browsers and proxies not to keep the response. */
  public static void setNoCache(HttpServletResponse pResponse)
  {
    pResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    pResponse.setHeader("Pragma", "no-cache");
    pResponse.setDateHeader("Expires", 0);
  }
}
