<%@ include file="/WEB-INF/user.jspf" %>
