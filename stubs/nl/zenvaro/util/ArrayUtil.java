/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.util.Arrays;

public class ArrayUtil
{
  public static String toString(Object[] pArray)
  {
    return Arrays.toString(pArray);
  }

  public static String deepToString(Object[] pArray)
  {
    return Arrays.deepToString(pArray);
  }
}
