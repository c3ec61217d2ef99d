/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import org.apache.log4j.Logger;

public class Log4jUtil
{
  /** A logger named after the class that calls this method. */
  public static Logger createLogger()
  {
    return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
  }
}
