<%@ page contentType="text/html; charset=UTF-8" %>
<%-- OnSubmitError: the login form came without username or credentials. --%>
<html><body><p>Please fill in your user name and password.</p><p><a href="">Back</a></p></body></html>
