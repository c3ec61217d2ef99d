/*
 * Stand-in for the context of a SIAM (A-Select) client, a sign-in service that is not rebuilt:
 * it holds what SiamHandler.createTheSiamClientContext receives, the rid and the credentials.
 */
package nl.zenvaro.securityfilter.SSO.Siam.standin;

import nl.zenvaro.securityfilter.SSO.SSOContext;

public class SiamStandInContext implements SSOContext
{
  private static final long serialVersionUID = 1L;

  private String iAppId = null;
  private String iAppUrl = null;
  private String iASelectServer = null;
  private String iSharedSecret = null;
  private String iServerProtocol = null;
  private String iServerHost = null;
  private int iServerPort = 0;
  private String iServerPath = null;
  private String iRID = null;
  private String iCredentials = null;

  public String getAuthSpLevel()
  {
    return null;
  }

  public String getAttributes()
  {
    return null;
  }

  public void setAppId(String pAppId)
  {
    iAppId = pAppId;
  }

  public void setAppUrl(String pAppUrl)
  {
    iAppUrl = pAppUrl;
  }

  public String getAppUrl()
  {
    return iAppUrl;
  }

  public void setASelectServer(String pASelectServer)
  {
    iASelectServer = pASelectServer;
  }

  public void setSharedSecret(String pSharedSecret)
  {
    iSharedSecret = pSharedSecret;
  }

  public String getRID()
  {
    return iRID;
  }

  public void setRID(String pRID)
  {
    iRID = pRID;
  }

  public void setCredentials(String pParameterValues)
  {
    iCredentials = pParameterValues;
  }

  public String getCredentials()
  {
    return iCredentials;
  }

  /** True until credentials came back from the server. */
  public boolean getShouldAuthenticate()
  {
    return iCredentials == null;
  }

  public void setServerProtocol(String pServerProtocol)
  {
    iServerProtocol = pServerProtocol;
  }

  public void setServerHost(String pServerHost)
  {
    iServerHost = pServerHost;
  }

  public void setServerPort(int pServerPort)
  {
    iServerPort = pServerPort;
  }

  public void setServerPath(String pServerPath)
  {
    iServerPath = pServerPath;
  }

  /** The server's login address: protocol://host:port/path. */
  public String getServerUrl()
  {
    return iServerProtocol + "://" + iServerHost + ":" + iServerPort + iServerPath;
  }
}
