package nl.zenvaro.securityfilter;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *
 * Provides Captcha authentication
 */
public class SecurityFilterCaptcha
    extends SecurityFilter {

  /**
    * The CVS version string.
    */
  public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
  
  /**
   * Logging.
   */
  static Logger cLog4J = Logger.getLogger(SecurityFilterCaptcha.class);

  /**
   * Captcha variables to store into the session
   */
  private static String SESSIONATTRIBUTE_FIRSTLOGIN = "DDServlet.FirstLogin";
  private String iCaptchaRole = null;
  private String iCaptchaUser = null;
  private String iCaptchaPwd = null;

  /**
   * Read configuration from the configuration.
   *
   * @exception ServletException Any exception that may occur.
   */
  @Override
  public void initialize() throws ServletException {
    super.initialize();

    iCaptchaRole = iConfigurationProperties.get2(this, "CaptchaRole");
    iCaptchaUser = iConfigurationProperties.get2(this, "CaptchaUser");
    iCaptchaPwd = iConfigurationProperties.get2(this, "CaptchaPwd");
    if (cLog4J.isDebugEnabled()) {
      cLog4J.debug("CaptchaRole=" + iCaptchaRole);
    }
  } //initialize()

  /**
   * Authenticate the user against the captcha key stored in the session.
   *
   * @param pRequest The request.
   * @param pUsername The name of the user.
   * @param pCredentials The captcha key presented by the user.
   * @param pContext The context.
   *
   * @return The SecurityFilterPrincipal for the configured captcha user,
   * or null if the authentication failed.
   *
   * @exception ServletException Any exception that may occur.
   */
   @Override
   public Principal authenticate(HttpServletRequest pRequest,
      String pUsername, String pCredentials, String pContext) throws ServletException {
    Principal lPrincipal = null;

    HttpSession lSession = pRequest.getSession();

    String lStoredCaptcha = (String) lSession.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
    // a captcha answers one attempt only
    lSession.removeAttribute("SIMPLE_CAPCHA_SESSION_KEY");

    if (lStoredCaptcha != null && lStoredCaptcha.equals(pCredentials)) {
      if (cLog4J.isDebugEnabled()) {
        cLog4J.debug("Authenticating '" + pUsername + "', password matches Captcha key, authenticated (for now)");
      }

      // authenticate as the configured captcha user and keep its password and role in the session
      lPrincipal = new SecurityFilterPrincipal(iCaptchaUser,pContext);
      lSession.setAttribute(SESSIONATTRIBUTE_FIRSTLOGIN, "done");
      lSession.setAttribute("cpassword",iCaptchaPwd);
      lSession.setAttribute("cuserrole",iCaptchaRole);
    } //IF
    else {
      if (cLog4J.isInfoEnabled()) {
        cLog4J.info("Authenticating '" + pUsername + "', incorrect password");
      }
      pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON,
          "Password doesn't match captcha key");
    } //ELSE

    return lPrincipal;
  } //authenticate()



} //SecurityFilterCaptcha
