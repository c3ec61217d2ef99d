package nl.zenvaro.securityfilter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Deze klasse staat de logica voor het initialiseren en bepalen van de
 * login strategie toe. SecurityStrategys vullen de methode getInterface
 * in met de SecurityInterfaces die gebruikt moeten worden om het verzoek
 * (al of niet voor de eerste keer) te authenteren en de eventuele login
 * pagina te presenteren.
 * Eventuele interfaces die getonen moeten worden aan de gebruiker vallen
 * onder de verantwoordelijkheid van de Strategy!
 *
 * NB Login strategies moeten over de correcte documentatie beschikken waaruit de
 *    gebruiker kan opmaken wat de bedoeling is van een mogelijke strategie.
 *
 */
public abstract class SecurityStrategy {
	// ==========================
	// Class members
	// ==========================
	static Logger       log4j                        = Logger.getLogger(SecurityFilter.class.getName());

	public static String CHOOSEN_SECURITY_INTERFACE  = "CHOOSEN_SECURITY_INTERFACE";
	// ==========================
	// Object members
	// ==========================
	protected SecurityFilter    iSecurityFilter    = null;

	// ==========================
	// Constructor and initialize
	// ==========================

	/**
	 * Definieert de constructor van de strategy met een handvat op de Securityfilter.
	 * Hierdoor kan de strategy zien wat de setting is, bv eventuele ondersteunde interfaces.
	 *
	 * @param pSecurityFilter
	 */
	public SecurityStrategy(SecurityFilter pSecurityFilter) {
		super();
		iSecurityFilter = pSecurityFilter;
	}

	/**
	 * Levert de juiste SecurityInterface voor dit verzoek.
	 *
	 * @param pRequest
	 * @param pResponse
	 * @return SecurityInterface
	 */
	public abstract SecurityInterface getInterface(final HttpServletRequest pRequest, final HttpServletResponse pResponse);

	/**
	 * Zet de gevraagde interface naar een login formpagina.
	 *
	 * @param pInterface
	 */
	public abstract void setInterface(SecurityInterface pInterface);

	public abstract void initialize() throws ServletException;

	protected void storeInterfaceInSession(final HttpSession pSession,SecurityInterface pInterface) {
		pSession.setAttribute(CHOOSEN_SECURITY_INTERFACE, pInterface);
	}

	protected SecurityInterface retrieveInterfaceFromSession(final HttpSession pSession) {
		return (SecurityInterface)pSession.getAttribute(CHOOSEN_SECURITY_INTERFACE);
	}
}
