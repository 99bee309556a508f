package com.torlavex.cs;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ChangeApi extends CcmApi {

  private static final Logger log = Logger.getLogger(ChangeApi.class);

  private PTError ptError;

  /**
   * Ask Accent for the CR process info of a CR (or of a list of cvids) and
   * fill the given FormData with the result.
   * 
   * If no data, error
   */
  public boolean ccmGetCRProcessInfo(String db, String user, String crid, String cvid,
      String searchRootsCVID, String extraField, FormData formData) {
    // A non-null searchRootsCVID takes precedence, and crid is then not sent at all. extraField is
    // sent as a name with an empty value, and _SKIP_ACCENT_TRELATIONS is always sent.
    AccentEnvelope accentEnv = new AccentEnvelope();

    // Move compver arr stuff to accent envelope
    try {
      accentEnv.writeBObjectTagLine();

      if (searchRootsCVID != null) {
        // user is telling us we have a list of cvids to deal with
        accentEnv.setName("COMPVER_ARR");
        accentEnv.setValue(searchRootsCVID);
        accentEnv.writeLine();
      } else {
        if (crid != null) {
          accentEnv.setName("problem_number");
          accentEnv.setValue(crid);
          accentEnv.writeLine();
        }
      }

      if (cvid != null) {
        accentEnv.setName("cvid");
        accentEnv.setValue(cvid);
        accentEnv.writeLine();
      }
      if (user != null) {
        accentEnv.setName("user");
        accentEnv.setValue(user);
        accentEnv.writeLine();
      }

      if (extraField != null) {
        accentEnv.setName(extraField);
        accentEnv.setValue("");
        accentEnv.writeLine();
      }

      accentEnv.setName("_SKIP_ACCENT_TRELATIONS");
      accentEnv.setValue("");
      accentEnv.writeLine();

      accentEnv.writeEObjectTagLine();

    } catch (Exception e) {
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0336"));
      return false;
    }

    UserInfo usrObj;
    try {
      // get info from server
      usrObj = new CcmApi().GetActiveUserInfo(db);

      if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
        PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
        List<String> globalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(usrObj.getUser(),
            usrObj.getDatabase());
        List assignedProjects = privilegeProvider.getUsersAssignedProjects(usrObj.getUser());

        // The envelope input must be complete before this point, because getAccentInput() is
        // copied into the argument list here. With project security on, two extra arguments and a
        // different function are used.
        accentEnv.setAccentArguments(new RFC_Argument[] {
            new Acc_String(usrObj.getUser()), new Acc_String(usrObj.getReadSecurityValue()),
            new Acc_String(getProjectSecurityModeString()),
            new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_String(accentEnv.getAccentInput()),
            new AccAssignedProjectArr(assignedProjects),
            new Acc_StringArray(globalPrivileges.toArray(new String[globalPrivileges.size()])) });
        accentEnv.setAccentModule("cs_cmds");
        accentEnv.setAccentFunction("CSapi_get_crproc_info_dynamic_sec");
      } else {
        accentEnv.setAccentArguments(new RFC_Argument[] {
            new Acc_String(usrObj.getUser()),
            new Acc_String(usrObj.getReadSecurityValue()),
            new Acc_String(getProjectSecurityModeString()),
            new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
            new Acc_String(accentEnv.getAccentInput())
        });
        accentEnv.setAccentModule("cs_cmds");
        accentEnv.setAccentFunction("CSapi_get_crproc_info");
      }
      // run cs command
      PTCommandExecute(db, accentEnv);

    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return false;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return false;
    }

    // check for authentication error and if it worked at all
    switch (accentEnv.getAccentCode()) {
      // An authentication error returns false without setting ptError, so ptError keeps whatever
      // it held before.
      case 1: // Authentication error

        return false;

      case 0: // it worked
        try {
          // Success depends on GetData filling formData; a false result is reported as a general
          // error.
          if (PTUtility.getObjectProcessSecurity().GetData(accentEnv, formData, -1)) {
            return true;
          } else {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
            return false;
          }

        } catch (Exception e) {
          ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0305"));
          return false;
        }
      default:
        // have some other error, so return error
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return false;

    }
  }

  /**
   * Returns one problem_number value per item that the bulk show puts in the form, in enumeration
   * order.
   */
  public List<String> findCrids(UserInfo usrObj, String searchRootsCVID) {
    FormData form = new FormData();
    form.addAttribute(new FormAttribute("COMPVER_ARR", searchRootsCVID, true));
    form.addAttribute(new FormAttribute("problem_number"));
    form.addAttribute(new FormAttribute("cvid"));
    ccmObjectShowBulk(usrObj.getToken(), form);

    List<String> crids = new ArrayList<String>();
    for (Enumeration<FormItem> items = form.enumValues(); items.hasMoreElements();) {
      crids.add(items.nextElement().getAttribute("problem_number").getValue());
    }
    return crids;
  }

  /**
   * Deletes every span from an opening tag to the first closing tag after it, closing tag
   * included, rescanning from the start of the buffer after each deletion. It stops as soon as no
   * opening tag is left or an opening tag has no closing tag after it. Matching is exact text, so
   * the whitespace baked into open or close is removed along with the element. For example,
   * "a\n\t<X>1</X>b" with open "\n\t<X>" and close "</X>" becomes "ab".
   */
  private void removeAllTagSets(final StringBuilder str, final String open, final String close) {

    // A missing opening tag, or an opening tag with no closing tag after it, leaves the buffer
    // untouched.
    final int startingPos = str.indexOf(open);
    if (startingPos < 0) {
      return;
    }
    final int endingPos = str.indexOf(close, startingPos);
    if (endingPos < 0) {
      return;
    }
    final int terminatingSize = close.length();
    int _startingPos = startingPos;
    int _endingPos = endingPos;
    while (_startingPos >= 0) {
      // The end index adds the close length so the closing tag itself is deleted too.
      str.delete(_startingPos, _endingPos + terminatingSize);
      _startingPos = str.indexOf(open);
      if (_startingPos >= 0) {
        _endingPos = str.indexOf(close, _startingPos);
        // no closing tag left for this opening tag
        if (_endingPos < 0) {
          return;
        }
      }
    }
  }

  /**
   * Strips the tags the server does not need from the cr process xml.
   * If the xml cannot be loaded, only the carriage returns are removed.
   */
  private String convert(String xml)  {
    CrProcessMgr mgr = new CrProcessMgr();
    mgr.LoadCRProcessBuffer(xml, ptError);
    // If the xml cannot be loaded, the error is cleared so it does not leak into the caller's
    // result. The xml is then sent with only the carriage returns removed.
    if (ptError.isFatalError()) {
      log.info("Failed to optimize cr process xml content.");
      ptError.ClearError();
      return removeCarriageReturns(xml);
    }
    // The role nodes are read from the parsed document, not from the buffer, so the role-named
    // tags below are still found after the buffer has been edited.
    Node[] nodes = mgr.getSourceRoles(mgr.getDocument());
    // Carriage returns are stripped before matching, so "\r\n" line ends become "\n" and the
    // "\n\t<...>" and "...>\n" patterns below can match. An element written with other indentation
    // or spacing is left in place.
    StringBuilder sb = new StringBuilder(removeCarriageReturns(xml));

    // Tags with a "\n\t" prefix take the newline and tab before the element with them.
    removeAllTagSets(sb, "\n\t<CRPROC_ID>", "</CRPROC_ID>");

    removeAllTagSets(sb, "\n\t<CCM_ROLES>", "</CCM_ROLES>");

    removeAllTagSets(sb, "\n\t<VERSION>", "</VERSION>");

    removeAllTagSets(sb, "\n\t<PACKAGE_TEMPLATE>", "</PACKAGE_TEMPLATE>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT>", "</COMPLETE_REPORT>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_NAME>", "</COMPLETE_REPORT_NAME>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_QUERY>", "</COMPLETE_REPORT_QUERY>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_FORMAT>", "</COMPLETE_REPORT_FORMAT>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_DESC>", "</COMPLETE_REPORT_DESC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_ATTRS>", "</COMPLETE_REPORT_ATTRS>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_SORT_ORDER>", "</COMPLETE_REPORT_SORT_ORDER>");

    removeAllTagSets(sb, "\n\t<MERGE_LOG_VIEW>", "</MERGE_LOG_VIEW>");

    removeAllTagSets(sb, "\n\t<MERGE_LOG>", "</MERGE_LOG>");

    removeAllTagSets(sb, "\n\t<INTEGRATION_ROLE>", "</INTEGRATION_ROLE>");

    removeAllTagSets(sb, "\n\t<INTEGRATION_ACTIVE>", "</INTEGRATION_ACTIVE>");

    // Tags with a "\n" suffix take the newline after the closing tag with them.
    removeAllTagSets(sb, "<WEB_ROLES>", "</WEB_ROLES>" + "\n");

    removeAllTagSets(sb, "<CUSTOM_WEB_TYPES>",
        "</CUSTOM_WEB_TYPES>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_REQ_FIELD>",
        "</CR_PROCESS_REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_OPT_FIELD>",
        "</CR_PROCESS_OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_READ_ONLY_FIELD>",
        "</CR_PROCESS_READ_ONLY_FIELD>" + "\n");

    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_REQ_FIELD -->
    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_OPT_FIELD -->
    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_READ_ONLY_FIELD -->
    // for roles
    for (Node node : nodes) {
      // Each role has its own prefixed copies of the field lists, built as "<" + role name +
      // "_CR_PROCESS_REQ_FIELD>" and the like.
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_REQ_FIELD" + ">",
          "</" + name + "_CR_PROCESS_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_OPT_FIELD" + ">",
          "</" + name + "_CR_PROCESS_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_READ_ONLY_FIELD" + ">",
          "</" + name + "_CR_PROCESS_READ_ONLY_FIELD"
              + ">" + "\n");
    }

    removeAllTagSets(sb, "<LIFE_CYCLE_SOURCE_ATTRS>",
        "</LIFE_CYCLE_SOURCE_ATTRS>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_REQ_FIELD>",
        "</LIFE_CYCLE_REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_OPT_FIELD>",
        "</LIFE_CYCLE_OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_READ_ONLY_FIELD>",
        "</LIFE_CYCLE_READ_ONLY_FIELD>" + "\n");

    for (Node node : nodes) {
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_REQ_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_OPT_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_READ_ONLY_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_READ_ONLY_FIELD"
              + ">" + "\n");

    }

    removeAllTagSets(sb, "<REQ_FIELD>", "</REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<OPT_FIELD>", "</OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<READ_ONLY_FIELD>",
        "</READ_ONLY_FIELD>" + "\n");

    for (Node node : nodes) {
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_REQ_FIELD" + ">",
          "</" + name + "_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_OPT_FIELD" + ">",
          "</" + name + "_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_READ_ONLY_FIELD" + ">",
          "</" + name + "_READ_ONLY_FIELD"
              + ">" + "\n");
    }

    removeAllTagSets(sb, "\n\t<PRE_TRIGGER>", "</PRE_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_TRIGGER>", "</POST_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_MODIFY_ONLY_TRIGGER>", "</POST_MODIFY_ONLY_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_GENERAL_TRIGGER>", "</POST_GENERAL_TRIGGER>");

    removeAllTagSets(sb,
        "\n\t<POST_MODIFY_ONLY_GENERAL_TRIGGER>",
        "</POST_MODIFY_ONLY_GENERAL_TRIGGER>");

    removeAllTagSets(sb, "\n\t<IMAGE_FILE>", "</IMAGE_FILE>");

    removeAllTagSets(sb, "\n\t<DESCRIPTION>", "</DESCRIPTION>");

    removeAllTagSets(sb, "\n\t<LABEL>", "</LABEL>");

    removeAllTagSets(sb, "\n\t<META_STATE>", "</META_STATE>");

    removeAllTagSets(sb, "\n\t<REQUIRE_DIALOG>", "</REQUIRE_DIALOG>");

    removeAllTagSets(sb, "\n\t<VALID_SUBMIT>", "</VALID_SUBMIT>");

    removeAllTagSets(sb, "\n\t<BASE_SHOW>", "</BASE_SHOW>");

    removeAllTagSets(sb, "\n\t<BASE_SUBMIT>", "</BASE_SUBMIT>");

    removeAllTagSets(sb, "\n\t<BASE_COPY>", "</BASE_COPY>");

    removeAllTagSets(sb, "\n\t<BASE_TRANSITION>", "</BASE_TRANSITION>");

    removeAllTagSets(sb, "\n\t<BASE_QUERY>", "</BASE_QUERY>");

    removeAllTagSets(sb, "\n\t<HDR_BGCOLOR>", "</HDR_BGCOLOR>");

    removeAllTagSets(sb, "\n\t<HDR_TXTCOLOR>", "</HDR_TXTCOLOR>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_LFC>", "</COMPLETE_REPORT_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_NAME_LFC>", "</COMPLETE_REPORT_NAME_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_QUERY_LFC>", "</COMPLETE_REPORT_QUERY_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_FORMAT_LFC>", "</COMPLETE_REPORT_FORMAT_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_DESC_LFC>", "</COMPLETE_REPORT_DESC_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_ATTRS_LFC>", "</COMPLETE_REPORT_ATTRS_LFC>");

    removeAllTagSets(sb,
        "\n\t<COMPLETE_REPORT_SORT_ORDER_LFC>",
        "</COMPLETE_REPORT_SORT_ORDER_LFC>");

    removeAllTagSets(sb, "\n\t<ALIAS>", "</ALIAS>");

    removeAllTagSets(sb, "\n\t<TRIGGER_ATTRIBUTE>", "</TRIGGER_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<QUERY_ATTRIBUTE>", "</QUERY_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<REPORT_ATTRIBUTE>", "</REPORT_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<USER_PREF_ATTRIBUTE>", "</USER_PREF_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<DEPENDENT_ATTRS>", "</DEPENDENT_ATTRS>");

    removeAllTagSets(sb, "\n\t<LISTBOX_VALUES>",
        "</LISTBOX_VALUES>");
    removeAllTagSets(sb, "\n\t<LISTBOX_LABELS>",
        "</LISTBOX_LABELS>");
    // all done! return new cr_proc text
    return sb.toString();
  }

  //remove all carriage returns (CR) from input text and return resultant string 
  private String removeCarriageReturns(String txt) {
    // Only '\r' is dropped. "a\r\nb" becomes "a\nb", and a lone '\r' disappears as well.
    char CR = '\r'; //carriage return char
    StringBuilder nocr_sb = new StringBuilder();
    for (int i = 0; i < txt.length(); i++) {
      //allow non-CR chars to get appended to the result string builder   
      if (txt.charAt(i) != CR) {
        nocr_sb.append(txt.charAt(i));
      }
    }
    return nocr_sb.toString();
  }

  /*
  * | Modify CR process information
  */
  public String ccmSetCRProcess(CmSession session, String crProcess) {
    AccentEnvelope accentEnv = new AccentEnvelope();
    try {
      // The process xml is stripped before sending; see convert. The command runs as "%CS_ADMIN%",
      // not as the session user.
      String legacyCr = convert(crProcess);
      accentEnv.setAccentArguments(new RFC_Argument[] {
          new Acc_String("%CS_ADMIN%"),
          new Acc_String(getProjectSecurityModeString()),
          new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
          new Acc_String(legacyCr)
      });
      accentEnv.setAccentModule("cs_cmds");
      accentEnv.setAccentFunction("CSapi_set_crproc");
      PTCommandExecute(session, accentEnv);
    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return null;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return null;
    }
    // The Accent code is recorded before the switch, so callers can read it on both success and
    // failure. Any non-zero code returns null.
    ptError.setErrorCode(accentEnv.getAccentCode());
    switch (accentEnv.getAccentCode()) {
      case 0:
        return accentEnv.getAccentReturn();
      default:
        ptError.setGeneralError(accentEnv.getAccentReturn());
        ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0278"));
        ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0305"));
        return null;
    }
  }

  public String ccmMailFix(String db, String eventName) {
    AccentEnvelope accentEnv = new AccentEnvelope();
    try {
      // The command runs against the admin database returned here, while the original db is still
      // passed to the command as an argument.
      String adminDb = new CcmApi().activateDatabaseAdmin(db);
      UserInfo usrObj = new CcmApi().GetActiveUserInfo(adminDb);

      accentEnv.setAccentArguments(new RFC_Argument[] {
          new Acc_String(usrObj.getUser()),
          new Acc_String(getProjectSecurityModeString()),
          new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
          new Acc_String(db),
          new Acc_String(eventName)
      });
      accentEnv.setAccentModule("cs_cmds");
      accentEnv.setAccentFunction("CSapi_mail_fix");

      PTCommandExecute(adminDb, accentEnv);
    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return null;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return null;
    }

    // Every code returns the Accent return text, so callers must check the recorded error code to
    // tell success from failure. Codes 1 and above also set a general error.
    ptError.setErrorCode(accentEnv.getAccentCode());
    switch (accentEnv.getAccentCode()) {
      case 0:
        return accentEnv.getAccentReturn();
      case 1:
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return accentEnv.getAccentReturn();
      default:
        // have some other error, so return error
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return accentEnv.getAccentReturn();

    }
  }

  /**
   * @return true if the attribute is present and its value is "true" (ignoring case).
   */
  private static boolean isTrue(FormAttribute attr) {
	// A missing attribute counts as false.
	if (attr == null) {
		return false;
	} else {
		return "true".equalsIgnoreCase(attr.getValue());
	}
  }

  /**
   * replace cr_is_modifiable with cr_can_associate_task/cr_can_disassociate_task
   * @return true if cr_is_modifiable was replaced with
   * cr_can_associate_task/cr_can_disassociate_task. false if not.
   */
  public static boolean swapIsModifiable(FormData formData) {
    // Nothing changes when cr_is_modifiable is absent. Otherwise it is replaced by the two
    // attributes that injectIsModifiable reads.
    FormAttribute modifiableAttr = formData.removeAttribute("cr_is_modifiable");
    if (modifiableAttr == null) {
      return false;
    } else {
      formData.addAttribute(new FormAttribute("cr_can_associate_task"));
      formData.addAttribute(new FormAttribute("cr_can_disassociate_task"));
      return true;
    }
  }

  /**
   * consult formdata attributes to figure whether this thing should be flagged as
   * modifiable. must be able to associate AND de-associate tasks to make this thing
   * modifiable.
   */
  public static void injectIsModifiable(final FormData formData, final GroupSecurity groupSecurity) {
    // Both task flags must be "true". A missing or other value makes the result false, and group
    // security cannot turn false into true.
    boolean isModifiable = isTrue(formData.getAttribute("cr_can_associate_task")) && isTrue(formData.getAttribute("cr_can_disassociate_task"));
    // Group security is consulted only for a result that would otherwise be true, and only when it
    // is active for the user.
    if (isModifiable && groupSecurity.isSecurityActiveForUser()) {
      ScriptingObject so = GroupSecurity.convertSingleFormDataToScriptingObject(formData);
      if (!groupSecurity.areObjectsWritable(Collections.singletonList(so))) {
        // When the object is not reported writable, the result is replaced by the object's own
        // writable flag.
        isModifiable = so.isWritable();
      }
    }
    formData.addAttribute(new FormAttribute("cr_is_modifiable", String.valueOf(isModifiable), true));
  }

  /**
   * consult formdata attributes to figure whether each item should be flagged as
   * modifiable. must be able to associate AND de-associate tasks to make an item
   * modifiable.
   */
  public static void injectIsModifiableMany(final FormData formData, final GroupSecurity groupSecurity) {
    // The items are copied into a list first, so attributes can be added to each item while
    // looping over them. Each item gets its own security check.
    List<FormItem> formItems = Collections.list(formData.enumValues());
    for ( FormItem formItem : formItems ) {
      boolean isModifiable = isTrue(formItem.getAttribute("cr_can_associate_task")) && isTrue(formItem.getAttribute("cr_can_disassociate_task"));
      if (isModifiable && groupSecurity.isSecurityActiveForUser()) {
        ScriptingObject so = GroupSecurity.convertFormItemToScriptingObject(formItem);
        if (!groupSecurity.areObjectsWritable(Collections.singletonList(so))) {
          isModifiable = so.isWritable();
        }
      }
      formItem.addAttribute(new FormAttribute("cr_is_modifiable", String.valueOf(isModifiable), true));
    }
  }

  /**
   * Holds one CR id and one cvid; getCr returns the crid.
   */
  public static class CrInfo {
    private final String cvid;
    private final String crid;

    public CrInfo(String crid, String cvid) {
      this.crid = crid;
      this.cvid = cvid;
    }

    public String getCvid() { return cvid; }

    public String getCr() { return crid; }
  }

}
