<script type="text/javascript">
// report_cm_dropdown_menu.js: put before </HEAD> of HTML reports when the CM applet is on (ReportRunner); report rows keep their plain links.
</script>
