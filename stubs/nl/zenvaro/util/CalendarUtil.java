/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarUtil
{
  /** yyyy-MM-dd HH:mm:ss.SSS, or "null". */
  public static String quickFormatCalendar(Calendar pCalendar)
  {
    if (pCalendar == null)
    {
      return "null";
    }
    SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    lFormat.setTimeZone(pCalendar.getTimeZone());
    return lFormat.format(pCalendar.getTime());
  }
}
