/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
  /** Text that is not Base64 gives an empty text: the caller expects no exception. */
  public static String decodeString(String pEncoded)
  {
    try
    {
      return new String(java.util.Base64.getDecoder().decode(pEncoded.trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      return "";
    }
  }
}
