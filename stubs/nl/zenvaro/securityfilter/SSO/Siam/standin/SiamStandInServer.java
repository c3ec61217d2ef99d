/*
 * Stand-in for a SIAM (A-Select) server, a sign-in service that is not rebuilt. It keeps its
 * state in this JVM; the example's page /siam.jsp is its login page.
 */
package nl.zenvaro.securityfilter.SSO.Siam.standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request ids (rid) that applications announced, credentials issued for a signed-in user id, and
 * the time of the last activity of each signed-in rid.
 */
public class SiamStandInServer
{
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, String> cAnnounced = new ConcurrentHashMap<String, String>();
  private static final Map<String, String[]> cCredentials = new ConcurrentHashMap<String, String[]>();
  private static final Map<String, Long> cSignedIn = new ConcurrentHashMap<String, Long>();

  private static String newToken()
  {
    return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
  }

  /** A new rid for an application that announces a login. */
  public static String announce(String pAppUrl)
  {
    String lRid = newToken();
    cAnnounced.put(lRid, pAppUrl);
    return lRid;
  }

  /** The login page's sign-in of a user id for an announced rid: the credentials, or null for an unknown rid. */
  public static String signIn(String pRid, String pUserId)
  {
    if (pRid == null || cAnnounced.remove(pRid) == null)
    {
      return null;
    }
    String lCredentials = newToken();
    cCredentials.put(lCredentials, new String[] { pRid, pUserId });
    return lCredentials;
  }

  /** The user id when the credentials were issued for the rid (once), else null. */
  public static String verify(String pRid, String pCredentials)
  {
    String[] lIssued = pCredentials == null ? null : cCredentials.remove(pCredentials);
    if (lIssued == null || !lIssued[0].equals(pRid))
    {
      return null;
    }
    cSignedIn.put(pRid, System.currentTimeMillis());
    return lIssued[1];
  }

  public static void resetTimeout(String pRid)
  {
    cSignedIn.computeIfPresent(pRid, (pKey, pTime) -> System.currentTimeMillis());
  }

  public static void logout(String pRid)
  {
    cSignedIn.remove(pRid);
  }

  /** The time of the rid's last activity, or null when it is not signed in. */
  public static Long lastActivity(String pRid)
  {
    return cSignedIn.get(pRid);
  }
}
