// ptalert.js: included by every report page (ReportMgrHtml); the pages' own PTAlert output needs nothing more.
