package com.torlavex.cs.report.builder;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

/**
 *This class will be used for building Report Specs using HTML format.
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface
{

  /**
   * Returns a String that represents additonal info for this attribute such as hyperlinks
   *
   * @param: String attrName - Attribute Name
   * @param: String attrType - Attribute Type
   * @param: boolean selectable - <code>true</code> if this attribute is selectable.
   * @param: boolean isDetail - <code>true</code> if this attribute is defined as part of detail report
   * @param: boolean isGrouping - <code>true</code> if this attribute is defined as part of group by clause
   * @return: String - Returns a String that represents additonal info for this attribute such as hyperlinks
   */
  private String getAttributeData(String attrName, String attrType, boolean selectable, boolean isDetail, boolean isGrouping) throws Exception
  {
    StringBuilder szInfo = new StringBuilder("");
    // The value -1 matches none of the web type ids tested below. It is always overwritten or the
    // method throws, so it never reaches those tests.
    int nWebTypeId = -1;
    try
    {
      // Any exception from this lookup ends the method with the java0083 resource message, which
      // names the attribute. This happens before any branch runs, so even the specially handled
      // names must have an attribute entry or no markup is produced.
      nWebTypeId = PTUtility.getSystemData().getAttributeEntry(attrName).getWebTypeId();
    }
    catch( Exception e )
    {
      throw new Exception(PTUtility.getSystemData().getResourceString("java0083", attrName));
    }
    // Names are matched exactly and case-sensitively. A name that matches none of these falls
    // through to the generic value display at the end.
    if (attrName.equals("problem_number"))
    {
      // Selectable change requests in grouped reports get a checkbox in front of the link.
      if( isGrouping
          && selectable
          && attrType.equals("CHANGE_REQUEST"))
      {
        // The checkbox block is emitted before the link block, so the checkbox renders in front of
        // the problem number.
        szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=REPORT_CHECKBOX VALUE='' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- /WSLET -->&nbsp;&nbsp;"+PTUtility.Line_Separator);
      }
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemReportView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=problem_number -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("task_number"))
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=TaskDetailsView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=task_number -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("crstatus"))
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemTransitionView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=crstatus -->"+PTUtility.Line_Separator);
      // Only the status attribute adds REPORT_TRANSITION, on top of the usual modify-link
      // parameters.
      szInfo.append("        <!-- PARAM NAME=REPORT_TRANSITION -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("displayname"))
    {
      // This block opens the objectdetail report through CHOSEN_REPORT. It sets no popup view and
      // no target frame.
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=CHOSEN_REPORT VALUE=objectdetail -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=displayname -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("source"))
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=source -->"+PTUtility.Line_Separator);
      // Unlike the other links, this one offers the object source as a download.
      szInfo.append("        <!-- PARAM NAME=REPORT_VIEW_OBJECT_SOURCE VALUE=download -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if( attrName.equals("attachment_name") )
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=attachment_name -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_VIEW_ATTACHMENT -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if( attrName.equals("transition_log") )
    {
      // Detail reports emit the log block bare. Other reports wrap the same parameters in a
      // full-width, bordered, single-cell table so the log stays in one cell.
      if( isDetail )
      {
        szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
      }
      else
      {
        szInfo.append("        <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
        szInfo.append("          <TR>"+PTUtility.Line_Separator);
        szInfo.append("            <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        szInfo.append("              <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- /WSLET -->"+PTUtility.Line_Separator);
        szInfo.append("            </TD>"+PTUtility.Line_Separator);
        szInfo.append("          </TR>"+PTUtility.Line_Separator);
        szInfo.append("        </TABLE>"+PTUtility.Line_Separator);
      }
    }
    //
    // All other attributes show their value, HTML encoded.
    else
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      // The attribute name itself is the REPORT_DETAILS value, so the name passed in selects which
      // value is shown.
      szInfo.append("        <!-- PARAM NAME=REPORT_DETAILS VALUE="+attrName+" -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_NULL_VALUE VALUE='&nbsp;' -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ENCODING VALUE=HTML -->");
      // Only this generic branch uses the web type id. Since it holds a single value, at most one
      // of these three extra parameters is added.
      if( nWebTypeId == 285 )
        szInfo.append("        <!-- PARAM NAME=REPORT_E_SIGNATURE_HTML -->"+PTUtility.Line_Separator);
      if( nWebTypeId == 296 )
        szInfo.append("        <!-- PARAM NAME=REPORT_SUBSCRIPTION_HTML -->"+PTUtility.Line_Separator);
      if( nWebTypeId == 361 )
        szInfo.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_HTML -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    // Every branch appends at least one complete WSLET block, so the returned string is never
    // empty.
    return szInfo.toString();

  }//End:getAttributeData



}//End:ReportMgrHtml
