<%@ page contentType="text/html; charset=UTF-8" import="nl.zenvaro.securityfilter.SecurityFilter" %>
<%-- The Form interface's LoginPage: it posts back to the guarded address that the browser shows. --%>
<html><body>
<% String reason = SecurityFilter.getReason(request); if (reason != null) { %>
<p class="reason"><%= reason %></p>
<% } %>
<form method="post">
  <label>User <input name="username"></label>
  <label>Password <input name="credentials" type="password"></label>
  <label>Context <input name="context"></label>
  <button type="submit">Log in</button>
</form>
</body></html>
