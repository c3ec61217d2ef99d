<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Stand-in for the deploying application's captcha servlet: it puts a random text in the
     session attribute that SecurityFilterCaptcha reads, and shows it as plain text. --%>
<%
  String captcha = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
  session.setAttribute("SIMPLE_CAPCHA_SESSION_KEY", captcha);
%>
<html><body><p>Captcha: <span id="captcha"><%= captcha %></span></p></body></html>
