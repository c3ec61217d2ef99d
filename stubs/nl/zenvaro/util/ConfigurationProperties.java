/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The application's settings, loaded on first use from the classpath resource
 * configuration.properties.
 */
public class ConfigurationProperties extends Properties
{
  private static final long serialVersionUID = 1L;

  private static ConfigurationProperties cInstance = null;

  public static synchronized ConfigurationProperties get()
  {
    if (cInstance == null)
    {
      ConfigurationProperties lProperties = new ConfigurationProperties();
      try (InputStream lIn = ConfigurationProperties.class.getClassLoader().getResourceAsStream("configuration.properties"))
      {
        if (lIn != null)
        {
          lProperties.load(lIn);
        }
      }
      catch (IOException lException)
      {
        throw new IllegalStateException("configuration.properties could not be read", lException);
      }
      cInstance = lProperties;
    }
    return cInstance;
  }

  public String get(String pKey)
  {
    return getProperty(pKey);
  }

  /** The value of &lt;class name&gt;.&lt;key&gt; for the owner's class, else for each superclass in turn. */
  public String get2(Object pOwner, String pKey)
  {
    return get2(pOwner.getClass(), pKey);
  }

  public String get2(Class pClass, String pKey)
  {
    for (Class lClass = pClass; lClass != null; lClass = lClass.getSuperclass())
    {
      String lValue = getProperty(lClass.getName() + "." + pKey);
      if (lValue != null)
      {
        return lValue;
      }
    }
    return null;
  }

  /**
   * Keys &lt;prefix&gt;.&lt;group&gt;.&lt;name&gt; gathered as one Map name to value per group, in group
   * order (numbers by their value).
   */
  public Map<String, Object> getGroupedCollection(String pPrefix)
  {
    Map<String, Object> lGroups = new TreeMap<String, Object>(GROUP_ORDER);
    String lStart = pPrefix + ".";
    for (String lKey : stringPropertyNames())
    {
      int lDot = lKey.indexOf('.', lStart.length());
      if (!lKey.startsWith(lStart) || lDot < 0)
      {
        continue;
      }
      Map<String, String> lGroup = (Map<String, String>) lGroups.computeIfAbsent(lKey.substring(lStart.length(), lDot), g -> new HashMap<String, String>());
      lGroup.put(lKey.substring(lDot + 1), getProperty(lKey));
    }
    return lGroups;
  }

  private static boolean isNumber(String pGroup)
  {
    return pGroup.matches("\\d{1,9}");
  }

  /** Numbered groups first, by number, then the others by name. */
  private static final Comparator<String> GROUP_ORDER = Comparator.comparing((String g) -> !isNumber(g))
    .thenComparingInt(g -> isNumber(g) ? Integer.parseInt(g) : 0).thenComparing(g -> g);
}
