<%@ page contentType="text/html; charset=UTF-8" session="false" import="nl.zenvaro.securityfilter.SSO.Siam.standin.SiamStandInServer" %>
<%-- The stand-in SIAM server's login page (the SIAM sign-in service is not rebuilt): it asks for a
     user id and sends the browser back to the application URL with aselect_credentials and the rid. --%>
<%
  String rid = request.getParameter("rid");
  String appUrl = request.getParameter("app_url");
  String uid = request.getParameter("uid");
  if (uid != null && appUrl != null) {
    String credentials = SiamStandInServer.signIn(rid, uid);
    if (credentials != null) {
      response.sendRedirect(appUrl + (appUrl.contains("?") ? "&" : "?") + "aselect_credentials=" + credentials + "&rid=" + rid);
      return;
    }
    response.sendError(400, "Unknown request id");
    return;
  }
%>
<html><body>
<p>Stand-in SIAM server</p>
<form method="get">
  <input type="hidden" name="rid" value="<%= rid == null ? "" : rid.replace("\"", "&quot;") %>">
  <input type="hidden" name="app_url" value="<%= appUrl == null ? "" : appUrl.replace("\"", "&quot;") %>">
  <label>User id <input name="uid"></label>
  <button type="submit">Sign in</button>
</form>
</body></html>
