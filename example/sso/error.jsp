<%@ page contentType="text/html; charset=UTF-8" %>
<%-- OnError of the SIAM handler. --%>
<html><body><p>Single sign on failed.</p></body></html>
