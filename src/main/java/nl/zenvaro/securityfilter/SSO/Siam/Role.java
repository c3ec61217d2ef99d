package nl.zenvaro.securityfilter.SSO.Siam;

/**
 * The role a SIAM user logs in with.
 */
public enum Role
{
  PATIENT
}
