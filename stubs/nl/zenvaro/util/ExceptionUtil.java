/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
  public static String getStacktrace(Throwable pThrowable)
  {
    StringWriter lWriter = new StringWriter();
    pThrowable.printStackTrace(new PrintWriter(lWriter));
    return lWriter.toString();
  }

  /** The exception and its causes, one line each, then the stack trace. */
  public static String describe(Throwable pThrowable)
  {
    StringBuilder lBuilder = new StringBuilder();
    for (Throwable lCause = pThrowable; lCause != null; lCause = lCause.getCause())
    {
      lBuilder.append(lCause == pThrowable ? "" : "caused by: ").append(lCause).append('\n');
    }
    return lBuilder.append(getStacktrace(pThrowable)).toString();
  }
}
