<%-- task_block_ad_hoc_format: a task report (queryResults, from RunJspReport) as the CR block report shows it. --%>
<%@ include file="../user_framework/block_ad_hoc_format.jsp" %>
