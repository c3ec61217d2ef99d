<%@ page contentType="text/html; charset=UTF-8" import="nl.zenvaro.securityfilter.SecurityFilter" %>
<%-- OnUnkownUser of the SIAM handler: the SIAM user id is not in PRS_PERSOON. --%>
<html><body><p class="reason"><%= SecurityFilter.getReason(request) %></p></body></html>
