<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.util.StringUtils" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- framesetLoader.do?frameName=panelAndDialog: what a user sees after the login. The panel is the main
     button bar (ButtonBarPanelActions), main is PTweb's frame set; the dialog frame stays empty until a page
     opens a dialog in it. --%>
<%@ include file="user_query.jspf" %>
<html>
<head><title><%= StringUtils.encodeString(user.getUserName(), "HTML") %></title></head>
<frameset rows="32,*,0" border="0">
<frame name="panel" src="${pageContext.request.contextPath}/buttonBarPanelActions.do?method=mainButtonbarAction&amp;<%= query %>" scrolling="no">
<frame name="main" src="<cs:url webResource="PTWEB"/>?ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=Frameset&amp;<%= query %>">
<frame name="dialog" src="about:blank">
</frameset>
</html>
