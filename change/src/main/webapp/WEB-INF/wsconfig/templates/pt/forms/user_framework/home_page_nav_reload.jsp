<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Included by block_success.jsp after a home page or browsable query change: reloads the home page
     navigation of the frame that opened the change, so it lists what was saved. --%>
<script type="text/javascript">
if (window.parent && window.parent.homePageNav) window.parent.homePageNav.location.reload();
</script>
