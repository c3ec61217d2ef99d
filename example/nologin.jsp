<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The goto page of the nologin pattern: shown without logging in. --%>
<html><body><p>This page needs no login.</p></body></html>
