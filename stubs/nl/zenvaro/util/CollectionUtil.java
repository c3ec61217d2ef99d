/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.util.Map;

public class CollectionUtil
{
  /** Like Map.toString, with array values written out. */
  public static String toString(Map pMap)
  {
    StringBuilder lBuilder = new StringBuilder("{");
    for (Object lObject : pMap.entrySet())
    {
      Map.Entry lEntry = (Map.Entry) lObject;
      Object lValue = lEntry.getValue();
      lBuilder.append(lBuilder.length() > 1 ? ", " : "").append(lEntry.getKey()).append('=')
        .append(lValue instanceof Object[] ? ArrayUtil.deepToString((Object[]) lValue) : lValue);
    }
    return lBuilder.append('}').toString();
  }
}
