/*
 * Builds SAML handlers from the grouped "saml.config" configuration and sends each login to the
 * handler whose "Origin" setting matches the request's Origin header. The constructor loads each
 * handler class by name, gives it its own configuration map and stores it under its "configname".
 * canHandleAuthication accepts only requests that carry both a SAMLResponse parameter and an
 * Origin header. authenticate then finds the matching handler and delegates to it, or returns null
 * when there is none.
 */
package nl.zenvaro.securityfilter.SSO.Saml;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilter;
import nl.zenvaro.securityfilter.SecurityInterface;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Saml Interface
 * 
 */
public class SAMLInterface extends SecurityInterface {

  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Keyed by configname, so a second configuration with the same configname replaces the handler
   * loaded earlier.
   */
  private Map<String, SAMLHandler> iSamlHandlers = new HashMap<String, SAMLHandler>();

  public SAMLInterface(ConfigurationProperties pConfigurationProperties, SecurityFilter securityFilter)
      throws ServletException {
    // Collect the handler configurations
    List<Map<String, String>> lSamlHandlers = new ArrayList<Map<String, String>>();

    Collection<Object> configs = pConfigurationProperties.getGroupedCollection("saml.config").values();
    for (Object config : configs) {
      // Each grouped value is cast unchecked to a String map, so a value of another type fails
      // only when its entries are read.
      lSamlHandlers.add((Map<String, String>) config);// configname> <handlerclass> ...
    }

    // Instantiate the configured handlers
    for (int i = 0; i < lSamlHandlers.size(); i++) {
      // Retrieve the handler configuration
      Map<String, String> lHandlerConfig = lSamlHandlers.get(i);
      String lHandlerName = lHandlerConfig.get("configname");
      String lHandlerClass = lHandlerConfig.get("handlerclass");

      // handlerclass must name a SAMLHandler subclass with an accessible no-argument constructor.
      // The three checked reflection failures are wrapped in ServletException, so construction of
      // the interface fails.
      try {
        // Create the new instance
        SAMLHandler lHandler = (SAMLHandler) getClass().getClassLoader().loadClass(lHandlerClass).newInstance();

        // (Re)initialize it
        lHandler.setConfig(lHandlerConfig);

        // Record it for future reference
        iSamlHandlers.put(lHandlerName, lHandler);
      } catch (InstantiationException e) {
        throw new ServletException(e);
      } catch (IllegalAccessException e) {
        throw new ServletException(e);
      } catch (ClassNotFoundException e) {
        throw new ServletException(e);
      }
    }

    // Log...
    log4j.info(new StringBuilder("SAML Handler map: ").append(iSamlHandlers).toString());
  }

  /**
   * Scans every handler and returns the first whose "Origin" config equals pOrigin exactly.
   * HashMap order decides between handlers that share an Origin. pOrigin must be non-null, because
   * equals is called on it.
   */
  private SAMLHandler getSamlHandlerByOrigin(String pOrigin) {
    // Log...
    if (log4j.isDebugEnabled()) {
      log4j.debug(new StringBuilder("Getting handler for origin: ").append(pOrigin).toString());
    }

    // Init vars
    SAMLHandler retVal = null;

    // Find the handler
    for (Map.Entry<String, SAMLHandler> lEntry : iSamlHandlers.entrySet()) {
      // Log...
      if (log4j.isDebugEnabled()) {
        log4j.debug(new StringBuilder("Eval handler: ").append(lEntry.getValue().getConfig().get("Origin"))
            .toString());
      }

      if (lEntry.getValue() != null) {
        SAMLHandler lHandler = lEntry.getValue();
        if (pOrigin.equals(lHandler.getConfig().get("Origin"))) {
          retVal = lHandler;
          break;
        }
      }
    }

    return retVal;
  }

  @Override
  public Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
      HttpServletResponse pResponse, Principal pExpiredPrincipal) throws ServletException {
    String lSamlSetting = pRequest.getParameter("saml_id"); // login.html?saml_id=regdesk
    if (lSamlSetting == null) {
      lSamlSetting = "default";
    }

    // Retrieve the handler matching the request origin
    SAMLHandler lHandler = getSamlHandlerByOrigin(pRequest.getHeader("Origin"));
    // If found, ask it
    if (lHandler != null) {
      // The handler's Principal, including null, is returned unchanged.
      return lHandler.authenticate(pSecurityFilter, pRequest, pResponse, pExpiredPrincipal);
    }

    // Returns null when no handler's Origin matches the request.
    return null;
  }

  @Override
  public boolean canHandleAuthication(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
      HttpServletResponse pResponse) {
    log4j.info(new StringBuilder("Can handle by SAML? Origin:").append(pRequest.getHeader("Origin"))
        .append(" SAMLResp:").append(pRequest.getParameter("SAMLResponse") != null).toString());

    // Both are required: the SAMLResponse carries the assertion, and Origin selects the handler.
    if ((pRequest.getParameter("SAMLResponse") != null) && pRequest.getHeader("Origin") != null) {
      return true;
    }

    return false;
  }
}
