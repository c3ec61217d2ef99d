/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
  public static String decodeString(String pEncoded)
  {
    return new String(java.util.Base64.getDecoder().decode(pEncoded.trim()), StandardCharsets.UTF_8);
  }
}
