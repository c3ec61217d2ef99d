/*
 * Stand-in for the concrete SiamHandler that wraps a SIAM (A-Select) client, a sign-in service
 * that is not rebuilt: it talks to SiamStandInServer, whose login page is the example's /siam.jsp.
 */
package nl.zenvaro.securityfilter.SSO.Siam.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nl.zenvaro.securityfilter.SSO.SSOContext;
import nl.zenvaro.securityfilter.SSO.Siam.Role;
import nl.zenvaro.securityfilter.SSO.Siam.ServerSettingsBean;
import nl.zenvaro.securityfilter.SSO.Siam.SiamHandler;

public class SiamStandInHandler extends SiamHandler
{
  @Override
  protected String getUser(String httpUser, SSOContext siamCtx)
  {
    return httpUser;
  }

  @Override
  protected Role getRole(SSOContext siamCtx)
  {
    return Role.PATIENT;
  }

  /** The user's PRS_INIT in PRS_PERSOON, or null for an unknown user. */
  @Override
  protected String getExtUserID(HttpSession httpSession, Connection con, String httpUser, Role role)
    throws ServletException
  {
    try (PreparedStatement lStatement = con.prepareStatement("SELECT PRS_INIT FROM PRS_PERSOON WHERE PRS_INIT = ?"))
    {
      lStatement.setString(1, httpUser);
      try (ResultSet lResult = lStatement.executeQuery())
      {
        return lResult.next() ? lResult.getString(1) : null;
      }
    }
    catch (SQLException lException)
    {
      throw new ServletException(lException);
    }
  }

  /** Keeps a new rid in the context and returns the server's login address with the rid and the application URL. */
  @Override
  public String siamClientAnnounce(SSOContext siamCtx)
  {
    SiamStandInContext lContext = (SiamStandInContext) siamCtx;
    lContext.setRID(SiamStandInServer.announce(lContext.getAppUrl()));
    return lContext.getServerUrl() + "?rid=" + lContext.getRID() + "&app_url="
      + URLEncoder.encode(lContext.getAppUrl(), StandardCharsets.UTF_8);
  }

  @Override
  public String siamClientVerify(SSOContext siamCtx)
  {
    return SiamStandInServer.verify(siamCtx.getRID(), ((SiamStandInContext) siamCtx).getCredentials());
  }

  @Override
  public void siamClientLogout(SSOContext siamCtx)
  {
    SiamStandInServer.logout(siamCtx.getRID());
  }

  @Override
  public void siamClientResetTimeout(SSOContext siamCtx)
  {
    SiamStandInServer.resetTimeout(siamCtx.getRID());
  }

  @Override
  public SSOContext createTheSiamClientContext(ServerSettingsBean serverSettings, String pSharedSecret,
    String pASelectServer, String pAppUrl, String pAppId)
  {
    SiamStandInContext lContext = new SiamStandInContext();
    lContext.setServerProtocol(serverSettings.getProtocol());
    lContext.setServerHost(serverSettings.getHost());
    lContext.setServerPort(serverSettings.getPort());
    lContext.setServerPath(serverSettings.getPath());
    lContext.setSharedSecret(pSharedSecret);
    lContext.setASelectServer(pASelectServer);
    lContext.setAppUrl(pAppUrl);
    lContext.setAppId(pAppId);
    return lContext;
  }
}
