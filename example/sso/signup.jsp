<%@ page contentType="text/html; charset=UTF-8" %>
<%-- OnSignUp of the SIAM handler: the login started with an authcode. --%>
<html><body><p>Sign up with code <%= String.valueOf(session.getAttribute("GZM_AUTH_CODE")).replace("<", "&lt;") %></p></body></html>
