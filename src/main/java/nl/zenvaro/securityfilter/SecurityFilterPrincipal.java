package nl.zenvaro.securityfilter;

import java.security.Principal;

import org.apache.log4j.Logger;

/**
 * The SecurityFilterPrincipal class represents a known user on the
 * application
 *
 */
public class SecurityFilterPrincipal
implements Principal
{
    /**
     * The CVS version ID
     */
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";

    /**
     * The log4j logger.
     */
    static Logger cLog4J = Logger.getLogger(SecurityFilterPrincipal.class.getName());

    // Global variables
	//=================

    /**
     * The unique username of this user
     */
    private String iUsername = null;

    /**
     * The optional context for this user
     */
    private String iContext = null;

    // Constructors
    //=============

    /**
     * Create new instance
     *
     * @param pUsername unique username of this user
     * @param pContext optional context for this user
     */
    public SecurityFilterPrincipal(String pUsername, String pContext)
    {
        iUsername = pUsername;
        iContext = pContext;
    }

    // Implemented methods
	//====================

    // Implementation of java.security.Principal
    //------------------------------------------

    /**
     * Return the name for this Principal.
     *
     * @return the username of the user
     */
    public String getName()
    {
        return iUsername;
    }

    // Standard accessor methods
    //--------------------------

    /**
     * Returns the optional context for this user
     *
     * @return optional context for this user
     */
    public String getContext()
    {
        return iContext;
    }

    // Java language methods
	//======================

    /**
     * Returns a string representation of this object.
     */
	public String toString()
	{
        StringBuffer lStringBuffer = new StringBuffer(super.toString());
        lStringBuffer.append("[");
        lStringBuffer.append(getName());
        if (getContext() != null)
        {
            lStringBuffer.append("@");
            lStringBuffer.append(getContext());
        }
        lStringBuffer.append("]");
        return lStringBuffer.toString();
	}
}
