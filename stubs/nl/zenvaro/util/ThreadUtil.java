/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

public class ThreadUtil
{
  /** Sleeps; an interrupt ends the sleep and is kept on the thread. */
  public static void sleep(long pMillis)
  {
    try
    {
      Thread.sleep(pMillis);
    }
    catch (InterruptedException lException)
    {
      Thread.currentThread().interrupt();
    }
  }
}
