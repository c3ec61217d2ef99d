package nl.zenvaro.securityfilter.dao;

/**
 * Bean to hold the settings of a JDBC connection: a pool name, or the driver class, url, user
 * name and password of a dedicated connection.
 */
public class JDBCConnectionSettingsBean
{
  private String iPoolName = null;
  private String iClassName = null;
  private String iUrl = null;
  private String iUserName = null;
  private String iPassword = null;

  public String getPoolName()
  {
    return iPoolName;
  }

  public void setPoolName(String pPoolName)
  {
    iPoolName = pPoolName;
  }

  public String getClassName()
  {
    return iClassName;
  }

  public void setClassName(String pClassName)
  {
    iClassName = pClassName;
  }

  public String getUrl()
  {
    return iUrl;
  }

  public void setUrl(String pUrl)
  {
    iUrl = pUrl;
  }

  public String getUserName()
  {
    return iUserName;
  }

  public void setUserName(String pUserName)
  {
    iUserName = pUserName;
  }

  public String getPassword()
  {
    return iPassword;
  }

  public void setPassword(String pPassword)
  {
    iPassword = pPassword;
  }
}
