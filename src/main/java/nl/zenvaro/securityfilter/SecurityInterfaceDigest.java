/*
 * Answers HTTP Digest logins by parsing the Authorization header's name=value pairs and
 * recomputing the RFC 2617 response from the password the filter gives for that user. On a match
 * it hands the username and password to the filter's authenticate. When no login results and the
 * filter's Interface setting is Digest, it sends a 401 challenge with a fresh random nonce;
 * otherwise it returns null so the next interface can try. The realm is read once in the
 * constructor, and while it is null every call returns null.
 */
package nl.zenvaro.securityfilter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Logger;

/**
 * HTTP Digest login (RFC 2617, MD5, qop auth or none), checked against the filter's getPassword.
 * DigestRealm is read for this interface, then for the filter; unset, Digest is off.
 */
public class SecurityInterfaceDigest extends SecurityInterface
{
    static Logger log4j = Logger.getLogger(SecurityInterfaceDigest.class.getName());

    /**
     * Group 1 is the name, group 2 a quoted value without its quotes, group 3 an unquoted value
     * that ends at whitespace or a comma; for example, username="alice", nc=00000001 yields alice
     * and 00000001.
     */
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

    /**
     * One generator serves the nonces of all requests handled by this instance.
     */
    private final SecureRandom iRandom = new SecureRandom();
    private String iDigestRealm = null;
    private String iSecurityInterface = null;

    public SecurityInterfaceDigest(ConfigurationProperties pConfigurationProperties,
            SecurityFilter securityFilter) throws ServletException
    {
        // The interface's own DigestRealm wins over the filter-wide one.
        iDigestRealm = pConfigurationProperties.get2(this, "DigestRealm");
        if (iDigestRealm == null)
            iDigestRealm = pConfigurationProperties.get2(securityFilter, "DigestRealm");
        if (log4j.isDebugEnabled()) log4j.debug("DigestRealm=" + iDigestRealm);

        // The filter's Interface setting decides, further down, whether this class sends the
        // challenge.
        iSecurityInterface = pConfigurationProperties.get2(securityFilter, "Interface");
    }

    @Override
    public Principal authenticate(SecurityFilter pSecurityFilter, HttpServletRequest pRequest,
            HttpServletResponse pResponse, Principal expiredPrincipal) throws ServletException
    {
        // With no realm nothing is checked and no challenge is sent.
        if (iDigestRealm == null)
        {
            if (log4j.isDebugEnabled()) log4j.debug("DIGEST not configured");
            return null;
        }
        String lHeader = pRequest.getHeader("Authorization");
        // The scheme is matched case-insensitively; the 7 characters include the space, so
        // substring(7) starts at the parameters.
        if (lHeader != null && lHeader.regionMatches(true, 0, "Digest ", 0, 7))
        {
            Map<String, String> lParameters = new HashMap<String, String>();
            Matcher lMatcher = PARAMETER.matcher(lHeader.substring(7));
            while (lMatcher.find())
            {
                // Names are lowercased so that "Username" is also found; a repeated name keeps its
                // last value.
                lParameters.put(lMatcher.group(1).toLowerCase(), lMatcher.group(2) != null ? lMatcher.group(2) : lMatcher.group(3));
            }
            String lUsername = lParameters.get("username");
            String lResponseDigest = lParameters.get("response");
            // Without a username or a known password, the code skips the check and goes to the
            // challenge step.
            String lPassword = lUsername == null ? null : pSecurityFilter.getPassword(pRequest, lUsername, null);
            if (lPassword != null && lResponseDigest != null)
            {
                // The uri parameter as sent by the client is hashed, not the request's own URI.
                // With qop, the expected response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
                // MD5(HA1:nonce:HA2).
                String lHA1 = md5(lUsername + ":" + iDigestRealm + ":" + lPassword);
                String lHA2 = md5(pRequest.getMethod() + ":" + lParameters.get("uri"));
                String lQop = lParameters.get("qop");
                String lExpected = md5(lHA1 + ":" + lParameters.get("nonce") + ":"
                        + (lQop == null ? "" : lParameters.get("nc") + ":" + lParameters.get("cnonce") + ":" + lQop + ":")
                        + lHA2);
                // md5 yields lowercase hex, so the client's response is lowercased before the byte
                // comparison.
                if (MessageDigest.isEqual(lExpected.getBytes(StandardCharsets.US_ASCII),
                        lResponseDigest.toLowerCase().getBytes(StandardCharsets.US_ASCII)))
                {
                    // A matching digest still needs the filter's authenticate to return a
                    // principal; on null the code falls through to the challenge.
                    Principal lPrincipal = pSecurityFilter.authenticate(pRequest, lUsername, lPassword, null);
                    if (log4j.isDebugEnabled()) log4j.debug("Authenticated as " + lPrincipal);
                    if (lPrincipal != null)
                        return lPrincipal;
                }
            }
        }

        if ("Digest".equals(iSecurityInterface))
        {
            // 16 random bytes become a 32-character hex nonce.
            byte[] lNonce = new byte[16];
            iRandom.nextBytes(lNonce);
            pResponse.addHeader("WWW-Authenticate", "Digest realm=\"" + iDigestRealm + "\", nonce=\"" + HexFormat.of().formatHex(lNonce)
                    + "\", qop=\"auth\"");
            pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // Tells the filter that this response is already complete.
            return SecurityFilter.AUTHENTICATION_IN_PROGRESS;
        }
        return null;
    }

    private static String md5(String pText)
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException lException)
        {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(lException);
        }
    }
}
