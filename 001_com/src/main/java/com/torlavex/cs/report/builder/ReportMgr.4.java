package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds and installs CS report packages from report definition files.
 */
public class ReportMgr extends XmlMgrBase implements Comparator
{
    // logging
    static final Logger log = Logger.getLogger(ReportMgr.class);

    private boolean          enableAudit              = true;

    /**
     * Returns true only when file resolves to a path under dir. Both paths are canonicalised
     * first, so ".." segments and symbolic links are resolved before the prefix test.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from passing. With base
        // "/data/csr/", the file "/data/csr_x/a.csr" is rejected, whereas a bare "/data/csr"
        // prefix would accept it.
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Builds a package from the CS report file CSRFileName and installs it. It returns true on
     * success. On every failure it returns false and leaves a message in Err.
     */
    public boolean InstallCSReport(String CSRFileName, String userid, PTError Err, boolean bWait)
    {
        String packageName = null;

        Document d = null;
        // open file and do any error checking
        try
        {
            // The path is built by plain concatenation. If getCSReportsDir lacked a trailing
            // separator, "dir" + "x.csr" would resolve outside dir, and every file would then be
            // rejected below.
            File csrFile = new File(PTUtility.getCSReportsDir() + CSRFileName);
            if (!isInsideDirectory(new File(PTUtility.getCSReportsDir()), csrFile))
            {
                // A name that escapes the reports directory is turned into an IOException. It then
                // lands in the same catch and is reported as an unopenable file.
                throw new IOException(CSRFileName);
            }
            d = LoadXMLDocument(csrFile, Err);
        } catch (Exception ex)
        {
            log.info("CS Report File cannot be opened: " + PTUtility.getCSReportsDir() + CSRFileName);
            Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0019", PTUtility.getCSReportsDir() + CSRFileName));
            return false;
        }

        // user is needed after this block for the installer's username and the install token.
        // Every path that leaves it null returns early.
        UserInfo user = null;
        try
        {
            // perform security check on CSR install
            try
            {
                user = (new CcmApi()).GetActiveUserInfo(userid);
            } catch (CcmApiException e)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0020"));
                return false;
            }
            if (user == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0021"));
                return false;
            }

            // determine package name
            int posn = CSRFileName.indexOf(".");
            // The package name is the file name up to the first dot. For example, "weekly.v2.csr"
            // gives "weekly", and a name with no dot is used whole.
            if (posn < 0)
            {
                packageName = CSRFileName;
            }
            else
            {
                packageName = CSRFileName.substring(0, posn);
            }

            // verify package name
            if (packageName == null || packageName.length() == 0)
            {
                // A name that starts with a dot, such as ".csr", yields an empty package name and
                // ends up here.
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
                return false;
            }

            if (PTUtility.getDebug())
            {
                log.info("Installing Report Package: " + PTUtility.getPackagesDir() + packageName);
            }

            // verify package not already installed
            if ((new File(PTUtility.getPackagesDir() + packageName)).exists())
            {
                // An existing package directory always stops the install. packages.cfg only
                // chooses which message is shown, and an empty read counts as an unreadable file.
                String s = PackageInstaller.ReadFile(PTUtility.getPackagesDir() + "packages.cfg", false);
                if (s.length() == 0)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0023", PTUtility.getPackagesDir()
                            + "packages.cfg"));
                    return false;
                }
                else
                {
                    // The marker is the package name followed by "|backup". For package "weekly"
                    // the search is for "weekly|backup".
                    if (s.indexOf(packageName + "|backup") < 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0024", packageName));
                        return false;
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0025", packageName));
                        return false;
                    }
                }
            }

            // Text for README.txt: a title, then the report name and query string, then one
            // numbered line per sub-report.
            StringBuilder stringBuild = new StringBuilder("");

            stringBuild.append("           " + PTUtility.getSystemData().getResourceString("java0026"));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append("-------------------------------------------------");
            stringBuild.append(PTUtility.Line_Separator);

            String reportName = this.getMainReportAttributeValue(d, "NAME");
            String reportDesc = this.getMainReportAttributeValue(d, "DESCRIPTION");
            String reportType = this.getMainReportAttributeValue(d, "TYPE");
            String reportFormat = this.getMainReportAttributeValue(d, "FORMAT");
            String reportQueryString = this.getMainReportAttributeValue(d, "QUERY_STRING");

            String itemsPerPageStr = this.getMainReportAttributeValue(d, "ITEMS_PER_PAGE");
            boolean pageResults = this.getMainReportAttributeBool(d, "PAGE");

            String queryLimit = this.getMainReportAttributeValue(d, "QUERY_LIMIT");
            String stringLimit = this.getMainReportAttributeValue(d, "STRING_LIMIT");

            String groupByAttr = this.getMainReportAttributeValue(d, "GROUPING_ATTRIBUTE");

            Node subReports[] = this.getSubReports(d);

            Node NA[] = this.getMainReportAttributes(d);

            // Every check from here up to the installer setup returns before anything is written
            // to disk. A rejected report therefore creates no package directory.
            if (reportName == null || reportName.length() == 0)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0027"));
                return false;
            }

            if (reportQueryString == null || reportQueryString.length() == 0)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0028"));
                return false;
            }

            stringBuild.append(PTUtility.getSystemData().getResourceString("java0029", reportName));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append(PTUtility.getSystemData().getResourceString("java0030", reportQueryString));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append("-------------------------------------------------");
            stringBuild.append(PTUtility.Line_Separator);

            if (NA == null || ((NA.length == 0)))
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0031"));
                return false;
            }

            // check if name in use
            if (PTUtility.getSystemData().GetRelReportEntry(reportName) != null)
            {
                // The main report name must not already be in use in any of the four registries
                // checked in turn here.
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0032", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetProblemEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0033", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetTaskEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0034", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetObjectEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0035", reportName));
                return false;
            }

            // A null sub-report array is treated as having no sub-reports, here and in the two
            // later loops.
            if (subReports != null)
            {
                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    // Each sub-report name goes through the same four registry checks as the main
                    // report, and each sub-report must list at least one attribute.
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    if (subReportName == null || subReportName.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0036"));
                        return false;
                    }

                    // check if name in use
                    if (PTUtility.getSystemData().GetRelReportEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0037", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetProblemEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0033", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetTaskEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0034", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetObjectEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0035", subReportName));
                        return false;
                    }

                    Node NA2[] = this.getSubReportAttributes(subReports[ii]);
                    if (NA2 == null || ((NA2.length == 0)))
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0038"));
                        return false;
                    }

                    // Sub-reports are numbered from 1 in the README, while the file names built
                    // later count from 0.
                    stringBuild.append(PTUtility.getSystemData().getResourceString("java0039", new Integer(ii + 1), subReportName));
                    stringBuild.append(PTUtility.Line_Separator);
                    stringBuild.append("-------------------------------------------------");
                    stringBuild.append(PTUtility.Line_Separator);
                }
            }

            // BuildCreatePath below takes only an index, with no package name. This installer
            // state is therefore set before any directory is created.
            PackageInstaller.setCurrentPackage(packageName);
            PackageInstaller.setCurrentPackageName(packageName);
            PackageInstaller.setCurrentUsername(user.getUser());
            PackageInstaller.setInstallDate((new Date()).toString());

            // Create Doc directory for README and VERSION files
            String s = PackageInstaller.BuildCreatePath(0, true);
            // A null path means the directory could not be created. The second call, with false,
            // supplies the path text for the message.
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(0, false)));
                return false;
            }
            else
            {
                // write out readme file
                boolean b = PackageInstaller.WriteFile(s + "README.txt", stringBuild.toString());
                if (b == false)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0041", s + "README.txt"));
                    return false;
                }
            }

            // Write VERSION File
            String onDate = "5.3.1" + PTUtility.Line_Separator;
            onDate += "IBM Rational Change" + PTUtility.Line_Separator;
            onDate += "CSREPORT";
            // The VERSION file is three lines written exactly as built above.
            boolean b = PackageInstaller.WriteFile(s + "VERSION.txt", onDate);
            if (b == false)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0041", s + "VERSION.txt"));
                return false;
            }

            // Create CSReports directory
            s = PackageInstaller.BuildCreatePath(33, true);
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(33, false)));
                return false;
            }
            else
            {
                // The original report file is copied unchanged into the package, under the same
                // name.
                b = PackageInstaller.copy(PTUtility.getCSReportsDir() + CSRFileName, s + CSRFileName);
                if (b == false)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0042", s + CSRFileName));
                    return false;
                }
            }

            // Create CFG Directory
            s = PackageInstaller.BuildCreatePath(5, true);
            // From here on, s holds the CFG directory, and the .cfg file is written into it at the
            // end. Reassigning s between here and that write would put the file elsewhere.
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(5, false)));
                return false;
            }

            // Create Templates directory
            if (PackageInstaller.BuildCreatePath(14, true) == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(14, false)));
                return false;
            }

            //
            // Build up the master cfg file and write it out
            //
            StringBuilder buff = new StringBuilder("");

            // CHANGE_REQUEST and TASK each add two list entries, while OBJECT adds one. Any other
            // type is rejected here, after the package directories have already been created.
            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("CRReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);

                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("CRQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }

            else if (reportType.equals("TASK"))
            {
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("TaskReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);

                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("TaskQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }

            else if (reportType.equals("OBJECT"))
            {
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("ObjectQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            // The query entry is named after the report. The CCM_REPORT block at the end refers to
            // it by that same name.
            buff.append("[CCM_QUERY]");
            buff.append("[NAME]");
            buff.append(reportName);
            buff.append("[/NAME]");
            buff.append("[QRY_STRING]");
            buff.append(reportQueryString);
            buff.append("[/QRY_STRING]");

            buff.append("[QRY_TEMPLATE]");
            buff.append("[/QRY_TEMPLATE]");

            buff.append("[DESCRIPTION]");
            buff.append(reportDesc);
            buff.append("[/DESCRIPTION]");
            buff.append("[DATE_LAST_RUN]");
            buff.append("[/DATE_LAST_RUN]");
            buff.append("[/CCM_QUERY]");
            buff.append(PTUtility.Line_Separator);

            // generate report definition file content
            String fileNameRpt = "main_rpt_" + packageName + ".txt";
            // Per-package file names. For package "weekly", the main template is
            // "main_rpt_weekly.txt", and the cfg refers to it as "weekly/main_rpt_weekly.txt".
            String fileNameHdr = "main_hdr_" + packageName + ".txt";
            String fileNameAttr = "main_attr_" + packageName + ".txt";
            String fileNameFtr = "main_ftr_" + packageName + ".txt";
            String fileNameImg = "main_img_" + packageName + ".txt";
            String fileNameGrp = "main_grp_" + packageName + ".txt";
            String attrs = "";
            String sortAttrs = "";

            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[CCM_PROBLEM]");
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[CCM_TASK]");
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[CCM_OBJECT]");
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            buff.append("[NAME]" + reportName + "[/NAME]");
            attrs = this.GetMainReportAttrs(d, true);
            buff.append("[ATTRS]" + attrs + "[/ATTRS]");
            sortAttrs = this.GetMainReportSortAttrs(d);
            buff.append("[SORT_ORDER]" + sortAttrs + "[/SORT_ORDER]");
            buff.append("[MAIN_TEMPLATE]" + packageName + "/" + fileNameRpt + "[/MAIN_TEMPLATE]");

            ReportMgrInterface hr;

            // Any format other than the four listed falls back to HTML. The EXPORT_FORMAT block
            // below uses the same fallback, so the template writer and the exported format agree.
            if (reportFormat.equals("HTML"))
            {
                hr = new ReportMgrHtml(this);
            }
            else if (reportFormat.equals("RTF"))
            {
                hr = new ReportMgrRtf(this);
            }
            else if (reportFormat.equals("XLS"))
            {
                hr = new ReportMgrXls(this);
            }
            else if (reportFormat.equals("CSV"))
            {
                hr = new ReportMgrCsv(this);
            }
            else if (reportFormat.equals("XML"))
            {
                hr = new ReportMgrXml(this);
            }
            else
            {
                hr = new ReportMgrHtml(this);
            }

            // The main template is always generated. Header, attribute, image, group and footer
            // templates are generated only when requested, and an empty tag is written otherwise.
            hr.CreateMainReport(d, fileNameRpt);
            if (this.getMainReportAttributeBool(d, "USE_HEADER"))
            {
                hr.CreateMainReportHdr(d, fileNameHdr);
                buff.append("[HDR_TEMPLATE]" + packageName + "/" + fileNameHdr + "[/HDR_TEMPLATE]");
            }
            else
            {
                buff.append("[HDR_TEMPLATE][/HDR_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_ATTR"))
            {
                hr.CreateMainReportAttr(d, fileNameAttr);
                buff.append("[ATTR_TEMPLATE]" + packageName + "/" + fileNameAttr + "[/ATTR_TEMPLATE]");
            }
            else
            {
                buff.append("[ATTR_TEMPLATE][/ATTR_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_IMAGE"))
            {
                hr.CreateMainReportImg(d, fileNameImg);
                buff.append("[IMG_TEMPLATE]" + packageName + "/" + fileNameImg + "[/IMG_TEMPLATE]");
            }
            else
            {
                buff.append("[IMG_TEMPLATE][/IMG_TEMPLATE]");
            }

            // Grouping is on whenever GROUPING_ATTRIBUTE is non-empty. GROUP_BY and GROUP_TEMPLATE
            // are driven by the same test, so they are either both filled or both empty.
            if (groupByAttr.length() > 0)
            {
                buff.append("[GROUP_BY]" + groupByAttr + "[/GROUP_BY]");
            }
            else
            {
                buff.append("[GROUP_BY][/GROUP_BY]");
            }

            if (groupByAttr.length() > 0)
            {
                hr.CreateMainReportGrp(d, fileNameGrp);
                buff.append("[GROUP_TEMPLATE]" + packageName + "/" + fileNameGrp + "[/GROUP_TEMPLATE]");
            }
            else
            {
                buff.append("[GROUP_TEMPLATE][/GROUP_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_FOOTER"))
            {
                hr.CreateMainReportFtr(d, fileNameFtr);
                buff.append("[FTR_TEMPLATE]" + packageName + "/" + fileNameFtr + "[/FTR_TEMPLATE]");
            }
            else
            {
                buff.append("[FTR_TEMPLATE][/FTR_TEMPLATE]");
            }

            // These templates are never generated for a report. They are still written as empty
            // tags, so every definition carries the same set of fields.
            buff.append("[LABEL_TEMPLATE][/LABEL_TEMPLATE]");
            buff.append("[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]");
            buff.append("[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]");
            buff.append("[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]");
            buff.append("[CUSTOM_WSLET][/CUSTOM_WSLET]");
            buff.append("[XML_CONTENT][/XML_CONTENT]");

            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[/CCM_PROBLEM]");
                buff.append(PTUtility.Line_Separator);
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[/CCM_TASK]");
                buff.append(PTUtility.Line_Separator);
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[/CCM_OBJECT]");
                buff.append(PTUtility.Line_Separator);
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            if (subReports != null)
            {
                // isCol and mainAttrsSize always describe the report just before the current
                // sub-report. The first sub-report receives the main report's STYLE and attribute
                // count, and each later one receives the preceding sub-report's values.
                boolean isCol = false;
                String reportStyle = this.getMainReportAttributeValue(d, "STYLE");
                if (reportStyle.equals("Column"))
                {
                    isCol = true;
                }

                int mainAttrsSize = NA.length;

                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    Node subAttrs[] = this.getSubReportAttributes(subReports[ii]);
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    String subReportType = this.getSubReportAttributeValue(subReports[ii], "TYPE");

                    // Sub-report files are keyed by their 0-based position. With package "weekly",
                    // the first header is "sub_hdr_0_weekly.txt".
                    String fileNameHdr1 = "sub_hdr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameAttr1 = "sub_attr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameFtr1 = "sub_ftr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameImg1 = "sub_img_" + Integer.toString(ii) + "_" + packageName + ".txt";

                    // An unknown sub-report type stops the install here, before any of its
                    // templates are generated.
                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[CCM_PROBLEM]");
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[CCM_TASK]");
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[CCM_OBJECT]");
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", subReportType));
                        return false;
                    }

                    buff.append("[NAME]" + subReportName + "[/NAME]");
                    attrs = this.GetSubReportAttrs(subReports[ii], true);
                    buff.append("[ATTRS]" + attrs + "[/ATTRS]");
                    sortAttrs = this.GetSubReportSortAttrs(subReports[ii]);
                    buff.append("[SORT_ORDER]" + sortAttrs + "[/SORT_ORDER]");

                    // The header and footer receive the previous report's style and attribute
                    // count. The attribute and image templates receive only the sub-report itself.
                    hr.CreateSubReportHdr(subReports[ii], fileNameHdr1, ii, isCol, mainAttrsSize);
                    buff.append("[HDR_TEMPLATE]" + packageName + "/" + fileNameHdr1 + "[/HDR_TEMPLATE]");

                    hr.CreateSubReportAttr(subReports[ii], fileNameAttr1);
                    buff.append("[ATTR_TEMPLATE]" + packageName + "/" + fileNameAttr1 + "[/ATTR_TEMPLATE]");

                    hr.CreateSubReportImg(subReports[ii], fileNameImg1);
                    buff.append("[IMG_TEMPLATE]" + packageName + "/" + fileNameImg1 + "[/IMG_TEMPLATE]");

                    hr.CreateSubReportFtr(subReports[ii], fileNameFtr1, ii, isCol, mainAttrsSize);
                    buff.append("[FTR_TEMPLATE]" + packageName + "/" + fileNameFtr1 + "[/FTR_TEMPLATE]");

                    // Sub-reports never group and have no main template, so these tags are always
                    // empty.
                    buff.append("[GROUP_BY][/GROUP_BY]");

                    buff.append("[MAIN_TEMPLATE][/MAIN_TEMPLATE]");
                    buff.append("[GROUP_TEMPLATE][/GROUP_TEMPLATE]");

                    buff.append("[LABEL_TEMPLATE][/LABEL_TEMPLATE]");
                    buff.append("[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]");
                    buff.append("[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]");
                    buff.append("[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]");
                    buff.append("[CUSTOM_WSLET][/CUSTOM_WSLET]");
                    buff.append("[XML_CONTENT][/XML_CONTENT]");

                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[/CCM_PROBLEM]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[/CCM_TASK]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[/CCM_OBJECT]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", subReportType));
                        return false;
                    }

                    // This is updated after the current sub-report's templates have been written,
                    // so the values apply to the next sub-report.
                    reportStyle = this.getSubReportAttributeValue(subReports[ii], "STYLE");
                    if (reportStyle.equals("Column"))
                    {
                        isCol = true;
                    }
                    else
                    {
                        isCol = false;
                    }

                    mainAttrsSize = subAttrs.length;
                }
            }

            // The report entry ties together the main query, the main definition, and each
            // sub-report's relation and definition, in document order.
            buff.append("[CCM_REPORT]");
            buff.append("[NAME]");
            buff.append(reportName);
            buff.append("[/NAME]");

            buff.append("[RPT_TEMPLATE]");
            buff.append("[/RPT_TEMPLATE]");

            // Add Main report information
            buff.append("[QUERY]");
            buff.append(reportName);
            buff.append("[/QUERY]");

            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[PROBLEM_DEF]");
                buff.append(reportName);
                buff.append("[/PROBLEM_DEF]");
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[TASK_DEF]");
                buff.append(reportName);
                buff.append("[/TASK_DEF]");
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[OBJECT_DEF]");
                buff.append(reportName);
                buff.append("[/OBJECT_DEF]");
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            if (subReports != null)
            {
                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    String subReportType = this.getSubReportAttributeValue(subReports[ii], "TYPE");
                    String subReportRelation = this.getSubReportAttributeValue(subReports[ii], "RELATION");
                    // Every sub-report must name a RELATION. Without one, the report entry cannot
                    // link it to its parent.
                    if (subReportRelation == null || subReportRelation.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
                        return false;
                    }

                    if (subReportType == null || subReportType.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
                        return false;
                    }

                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");

                        buff.append("[PROBLEM_DEF]");
                        buff.append(subReportName);
                        buff.append("[/PROBLEM_DEF]");
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");
                        buff.append("[TASK_DEF]");
                        buff.append(subReportName);
                        buff.append("[/TASK_DEF]");
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");

                        buff.append("[OBJECT_DEF]");
                        buff.append(subReportName);
                        buff.append("[/OBJECT_DEF]");
                    }
                }
            }

            buff.append("[EXPORT_FORMAT]");

            // This mirrors the writer selection above, including the fallback to HTML.
            if (reportFormat.equals("HTML"))
            {
                buff.append("HTML");
            }
            else if (reportFormat.equals("RTF"))
            {
                buff.append("RTF");
            }
            else if (reportFormat.equals("XLS"))
            {
                buff.append("XLS");
            }
            else if (reportFormat.equals("CSV"))
            {
                buff.append("CSV");
            }
            else if (reportFormat.equals("XML"))
            {
                buff.append("XML");
            }
            else
            {
                buff.append("HTML");
            }

            buff.append("[/EXPORT_FORMAT]");
            buff.append("[MAX_QUERY]");
            // The query and string limits and the page size are copied exactly as they appear in
            // the report file, with no parsing or range checks.
            buff.append(queryLimit);
            buff.append("[/MAX_QUERY]");
            buff.append("[MAX_STRING]");
            buff.append(stringLimit);
            buff.append("[/MAX_STRING]");

            buff.append("[INCREMENTAL]");
            if (pageResults)
            {
                buff.append("true");
            }
            else
            {
                buff.append("false");
            }
            buff.append("[/INCREMENTAL]");

            buff.append("[INCREMENT_SIZE]");
            buff.append(itemsPerPageStr);
            buff.append("[/INCREMENT_SIZE]");

            buff.append("[STYLE]");
            buff.append("");
            buff.append("[/STYLE]");
            buff.append(ConfigFile.createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
            buff.append("");
            buff.append(ConfigFile.createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
            buff.append(ConfigFile.createBeginConfigEntry("IMAGE_PATH"));
            buff.append("");
            buff.append(ConfigFile.createEndConfigEntry("IMAGE_PATH"));
            buff.append("[DESCRIPTION]");
            buff.append(reportDesc);
            buff.append("[/DESCRIPTION]");
            buff.append("[/CCM_REPORT]");
            buff.append(PTUtility.Line_Separator);

            // s is still the CFG directory here, so the file is written as "<cfg
            // dir><package>.cfg".
            b = PackageInstaller.WriteFile(s + packageName + ".cfg", buff.toString());
            if (b == false)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0045", s + packageName + ".cfg"));
                return false;
            }
        } catch (Exception ex)
        {
            // Only exceptions reach this cleanup. The returns of false above do not delete
            // anything they created.
            log.error(ex);

            // error has occurred. delete package from system
            Err.setGeneralError(ex.getMessage());
            Err.appendMessage(PTUtility.getSystemData().getResourceString("java0046"));
            try
            {
                // This removes the whole package directory so a retry does not fail the "already
                // installed" check. A failure to delete is logged and does not change the result.
                PTUtility.deleteFiles(new File(PTUtility.getPackagesDir() + packageName));
            } catch (Exception ex2)
            {
                log.info("Unable to delete package: " + PTUtility.getPackagesDir() + packageName);
                log.error(ex2);
            }
            return false;
        }

        // install the package, waiting for the installer thread if requested
        try
        {
            // clear previous status
            PackageInstaller.setStatusLog("");
            if (bWait)
            {
                // When bWait is set, the install runs on its own thread and is bounded by the join
                // timeout below.
                PackageInstallerThread t = new PackageInstallerThread(packageName, user.getToken());
                t.setEnableAudit(enableAudit);
                t.start();
                // The thread is given at most 60,000 ms, which is 60 seconds, to finish.
                t.join(60000);
                if (t.isAlive())
                {
                    // Dropping the reference does not stop the thread. It may keep installing
                    // after false has been returned.
                    t = null;
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0047"));
                    return false;
                }
                t = null;
            }
            else
            {
                // The install runs directly on the calling thread. A non-empty result is only
                // logged, and the method still returns true.
                String s = PackageInstaller.InstallPackage(packageName, user, enableAudit);
                if (s != null && s.length() > 0)
                {
                    log.info(s);
                }
            }

        } catch (Exception e)
        {
            log.error(e);
            Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0047"));
            return false;
        }

        return true;
    }

}
