/*
 * Chooses which configured SecurityInterface handles a request. initialize turns the
 * comma-separated "Interface" setting into an ordered array of interface instances; it must run
 * before getInterface, which walks that array. getInterface first reuses an interface stored in
 * the session. Otherwise it asks each configured interface in order whether it can handle the
 * request, optionally limited to the class named by the _kpsecfil parameter.
 * storeInterfaceInSession keeps the parameter interface out of the session, so it is re-chosen on
 * every request.
 */
package nl.zenvaro.securityfilter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.util.ArrayUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.StringUtil;

public class SecurityStrategyDefault  extends SecurityStrategy {
	// ==========================
	// Class members
	// ==========================
	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";

	// ==========================
	// Object members
	// ==========================
	private String                    iInterface  = null;
	private SecurityInterface[] iSecurityInterfaces;
	private SecurityInterface         iSecurityInterfaceForm  = null;
	private SecurityInterface         iSecurityInterfaceParam = null;
	/**
	 * Only obtained when a filter is given to the constructor; initialize reads its settings from
	 * it.
	 */
	protected ConfigurationProperties iConfigurationProperties  = null;

	// ==========================
	// Constructor and initialize
	// ==========================
	public SecurityStrategyDefault(SecurityFilter pSecurityFilter) {
		super(pSecurityFilter);

		if ( pSecurityFilter != null )
			iConfigurationProperties = ConfigurationProperties.get();
	}

	/**
	 * Levert de correcte SecurityInterface.
	 *
	 * Procedure voor bepalen:
	 * Kijk in de sessie of er een interface in zit bewaard.
	 * Zo niet, vraag de geconfigureerde interfaces op volgorde of ze de
	 * authenticatie kunnen afhandelen (canHandleAuthication).<br/>
	 * Is de parameter _kpsecfil gezet, dan komt alleen de interface met die
	 * klassenaam in aanmerking.
	 */
	@Override
	public SecurityInterface getInterface(HttpServletRequest pRequest, HttpServletResponse pResponse) {
		// A stored interface takes precedence; the _kpsecfil parameter and canHandleAuthication
		// are only consulted when the session holds none.
		SecurityInterface lInterface = retrieveInterfaceFromSession(pRequest.getSession());
		if (lInterface != null) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Security Interface from session: "+lInterface.getClass().getName());
			}
		}

		if (lInterface == null) {
			final String      lForcedSecurityInterface = pRequest.getParameter("_kpsecfil");
			if (log4j.isDebugEnabled()) {
				log4j.debug("_kpsecfil parameter="+lForcedSecurityInterface);
			}

			// Order follows the configuration, so with "Form,Basic" the form interface is asked
			// first and wins if it can handle the request.
			for (int i=0; i < iSecurityInterfaces.length; i++) {
				// Bij een _kpsecfil parameter alleen de interface met die naam proberen
				if (StringUtil.isNotEmpty(lForcedSecurityInterface) &&
					!lForcedSecurityInterface.equals(iSecurityInterfaces[i].getClass().getSimpleName())) {
					if (log4j.isDebugEnabled()) {
						log4j.debug("Skipping "+iSecurityInterfaces[i].getClass().getSimpleName()+" because it does not match the _kpsecfil parameter");
					}
					continue;
				}

				if (log4j.isDebugEnabled()) {
					log4j.debug("Can handle login for interface: "+iSecurityInterfaces[i]);
				}
				if (iSecurityInterfaces[i].canHandleAuthication(iSecurityFilter, pRequest, pResponse)) {
					lInterface = iSecurityInterfaces[i];
					break;
				}
				if (log4j.isDebugEnabled()) {
					log4j.debug("Skipped interface (can not handle):"+iSecurityInterfaces[i]);
				}
			}
		}
		if (log4j.isDebugEnabled()) {
			log4j.debug("Choosen interface: "+lInterface);
		}
		// Null when no interface accepts the request, including when _kpsecfil names a class that
		// is not configured.
		return lInterface;
	}

	@Override
	public void setInterface(SecurityInterface pInterface) {
	}

	@Override
	public void initialize() throws ServletException {
		iInterface = iConfigurationProperties.get2(iSecurityFilter, "Interface");
		if (iInterface == null) {
			// Default order when nothing is configured: parameter, SSO, digest, basic and then
			// form.
			iInterface = "Parameter,SSO,Digest,Basic,Form";
		}
		if (log4j.isDebugEnabled()) {
			log4j.debug("Interface="+iInterface);
		}
		List<SecurityInterface> lSecurityInterfaces = new ArrayList<SecurityInterface>();

		String[] lInterfaces = StringUtil.tokenizeDelimitedToArray(iInterface, ",");
		for (int i=0; i < lInterfaces.length; i++) {
			// Tokens are trimmed and compared case-insensitively; unknown tokens add nothing, and
			// a repeated token adds another instance.
			if ("parameter".equalsIgnoreCase(lInterfaces[i].trim())) {
				// The parameter and form instances are also kept in fields so that
				// storeInterfaceInSession and getFormInterface can recognise them.
				iSecurityInterfaceParam =new SecurityInterfaceParameter(iConfigurationProperties, iSecurityFilter);
				lSecurityInterfaces.add(iSecurityInterfaceParam);
			}
			if ("sso".equalsIgnoreCase(lInterfaces[i].trim())) {
				lSecurityInterfaces.add(new SecurityInterfaceSSO(iConfigurationProperties, iSecurityFilter));
			}
			if ("digest".equalsIgnoreCase(lInterfaces[i].trim())) {
				lSecurityInterfaces.add(new SecurityInterfaceDigest(iConfigurationProperties,iSecurityFilter));
			}
			if ("basic".equalsIgnoreCase(lInterfaces[i].trim())) {
				lSecurityInterfaces.add(new SecurityInterfaceBasic(iConfigurationProperties,iSecurityFilter));
			}
			if ("form".equalsIgnoreCase(lInterfaces[i].trim())) {
				iSecurityInterfaceForm = new SecurityInterfaceForm(iConfigurationProperties,iSecurityFilter);
				lSecurityInterfaces.add(iSecurityInterfaceForm);
			}
		}

		// The list is frozen into an array once here; later configuration changes take effect only
		// after initialize runs again.
		iSecurityInterfaces = lSecurityInterfaces.toArray(new SecurityInterface[0]);
		if (log4j.isDebugEnabled()) {
			log4j.debug("SecurityInterfaces="+ArrayUtil.toString(iSecurityInterfaces));
		}
	}
	
	@Override
	protected void storeInterfaceInSession(final HttpSession pSession, SecurityInterface pInterface) {
		// De parameter interface wordt niet in de sessie bewaard
		if (pInterface == iSecurityInterfaceParam) {
			// Storing null removes the session attribute under the servlet API, so a parameter
			// login also clears any interface chosen earlier.
			pInterface = null;
		}
		
		pSession.setAttribute(CHOOSEN_SECURITY_INTERFACE, pInterface);
	}
	
	protected SecurityInterface getFormInterface() {
		// Null when "form" is not among the configured interfaces.
		return this.iSecurityInterfaceForm;
	}
}
