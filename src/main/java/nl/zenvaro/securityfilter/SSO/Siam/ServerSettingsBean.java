package nl.zenvaro.securityfilter.SSO.Siam;

/**
 * Bean to hold server settings
 * 
 */
public class ServerSettingsBean
{
  /**
   * Server protocol. Defaults to <em>https</em>
   */
  private String iSiamServerProtocol = "https";

  /**
   * Server port. Defaults to 443
   */
  private int iSiamServerPort = 443;

  /**
   * The server host.
   */
  private String iSiamServerHost = null;

  /**
   * The Server path
   */
  private String iSiamServerPath = null;

  /**
   * Starts with https on port 443. Host and path stay null until they are set.
   */
  public ServerSettingsBean()
  {
  }

  /**
   * @return the iSiamServerProtocol
   */
  public String getProtocol()
  {
    return iSiamServerProtocol;
  }

  /**
   * @param pSiamServerProtocol the iSiamServerProtocol to set
   */
  public void setProtocol(String pSiamServerProtocol)
  {
    // Passing null replaces the https default, and getProtocol then returns null.
    iSiamServerProtocol = pSiamServerProtocol;
  }

  /**
   * @return the iSiamServerPort
   */
  public int getPort()
  {
    return iSiamServerPort;
  }

  /**
   * @param pSiamServerPort the iSiamServerPort to set
   */
  public void setPort(int pSiamServerPort)
  {
    // There is no range check, so any int is kept, including 0 or negative values.
    iSiamServerPort = pSiamServerPort;
  }

  /**
   * @return the iSiamServerHost
   */
  public String getHost()
  {
    return iSiamServerHost;
  }

  /**
   * @param pSiamServerHost the iSiamServerHost to set
   */
  public void setHost(String pSiamServerHost)
  {
    iSiamServerHost = pSiamServerHost;
  }

  /**
   * @return the iSiamServerPath
   */
  public String getPath()
  {
    return iSiamServerPath;
  }

  /**
   * @param pSiamServerPath the iSiamServerPath to set
   */
  public void setPath(String pSiamServerPath)
  {
    iSiamServerPath = pSiamServerPath;
  }

}
