/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

public class StringUtil
{
  /** Splits on the delimiter characters; a null string gives no tokens. */
  public static String[] tokenizeDelimitedToArray(String pString, String pDelimiters)
  {
    if (pString == null)
    {
      return new String[0];
    }
    java.util.StringTokenizer lTokenizer = new java.util.StringTokenizer(pString, pDelimiters);
    String[] lTokens = new String[lTokenizer.countTokens()];
    for (int i = 0; i < lTokens.length; i++)
    {
      lTokens[i] = lTokenizer.nextToken();
    }
    return lTokens;
  }

  public static boolean isNotEmpty(String pString)
  {
    return pString != null && pString.length() > 0;
  }

  /** true, yes, on, y and 1, in any case. */
  public static boolean equalsTrueInSomeForm(String pString)
  {
    return pString != null && java.util.Arrays.asList("true", "yes", "on", "y", "1").contains(pString.trim().toLowerCase());
  }
}
