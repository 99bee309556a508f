<%-- task_column_ad_hoc_format: a task report (queryResults, from RunJspReport) as the CR column report shows it. --%>
<%@ include file="../user_framework/column_ad_hoc_format.jsp" %>
