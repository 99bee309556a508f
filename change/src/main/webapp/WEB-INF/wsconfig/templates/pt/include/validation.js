// validation.js: included by every report page (ReportMgrHtml); report pages post no fields to validate.
