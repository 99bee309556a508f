/*
 * Turns a relationship lookup into JavaScript source. doRun checks the shared PT_ERROR object,
 * resolves the active user from the global token, reads the relation type, name and source
 * identifier from the base class, and parses the local parameters into a FormData. It then fills
 * that FormData through the RelationApi lookup chosen by the relation type. getValuesAsJavascript
 * writes the result as a JavaScript object whose name is built by toIdentifierPart.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class PTRelation
	extends BaseRelation
{
	static final Logger log = Logger.getLogger( PTRelation.class );

	/**
	 * Every failure path returns null after appending a message to PT_ERROR and marking a general
	 * error; a missing PT_ERROR returns null with nothing recorded.
	 */
	@Override
	protected String doRun() {
		PTError error = ( PTError ) this.getGlobalParam( "PT_ERROR");
		if (error == null || error.isFatalError()) {
			return null;
		}
		String token = null;
		CcmApi ccmApi = null;
		UserInfo ui = null;

		// A missing token and a CcmApiException from the user lookup both report the same "Invalid
		// Token Identifier" message.
		token = ( String ) this.getGlobalParam( "token");
		if (token == null) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return null;
		}
		else {
			try {
				ccmApi = new CcmApi();
				ui = ccmApi.GetActiveUserInfo(token);
			}
			catch (CcmApiException se) {
				error.appendMessage("Invalid Token Identifier");
				error.setGeneralError();
				return null;
			}
		}

		// The database path is passed only to the task-to-object lookup; the other relation types
		// ignore it.
		String dbID = (String) this.getGlobalParam( "from_db_path");
		int nRelType = this.getRelationType();
		String relName = this.getRelationName(nRelType);
		String objID = this.getIdentifierValue(nRelType);

		if (relName == null) {	// No relationship identifier
			error.appendMessage("Invalid relationship identifier.");
			error.setGeneralError();
			return null;
		}
		if (objID == null) {
			error.appendMessage("Invalid source identifier specified.");
			error.setGeneralError();
			return null;
		}


		// ParseObjects reports failure through the error's fatal flag rather than its return
		// value, so the flag is checked straight after the call.
		FormData subItems = PTUtility.getObjectProcessSecurity().ParseObjects( nRelType, this.getLocalParams(), error);
		if (error.isFatalError()) {
			error.appendMessage("Failed to parse objects.");
			return null;
		}

		RelationApi api = new RelationApi(error);
		// Each case calls the lookup matching the relation type with a trailing 0 (the
		// task-to-object lookup also takes dbID) and fills subItems in place; a false result or an
		// unmatched type fails the whole run.
		switch (nRelType) {
		case PTUtility.id_PROBLEM_PROBLEM:
			if (!api.lookupProblemToProblemRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_PROBLEM_TASK:
			if (!api.lookupProblemToTaskRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_PROBLEM_OBJECT:
			if (!api.lookupProblemToObjectRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_TASK_PROBLEM:
			if (!api.lookupTaskToProblemRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_TASK_TASK:
			if (!api.lookupTaskToTaskRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_TASK_OBJECT:
			if (!api.lookupTaskToObjectRelationship(token, ui, subItems, relName, objID, dbID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_OBJECT_PROBLEM:
			if (!api.lookupObjectToProblemRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_OBJECT_TASK:
			if (!api.lookupObjectToTaskRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		case PTUtility.id_OBJECT_OBJECT:
			if (!api.lookupObjectToObjectRelationship(token, ui, subItems, relName, objID, 0)) {
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
			}
			break;
		default:
			error.appendMessage("Failed finding related items.");
			error.setGeneralError();
			return null;
		}

		// A lookup can return true while still marking the error as fatal, so the flag is checked
		// again before any output is built.
		if (error.isFatalError()) {
			error.appendMessage("PTRelation Wslet failure.");
			error.setGeneralError();
			return null;
		}

		return this.getValuesAsJavascript(subItems, nRelType, relName, objID);
	}

	/**
	 * For a relation named "fixed by", the prefix is Relation_fixed_by. The output declares that
	 * object, sets .relation and .parent to escape16-encoded strings wrapped in unescape(), sets
	 * .type, and adds one .objects[i] entry for each item.
	 */
	private String getValuesAsJavascript(FormData subItems, int typ, String relName, String objID) {
		String prefix = "Relation_" + toIdentifierPart(relName);
		StringBuilder sbOut = new StringBuilder("");
		FormItem subItem = null;
		FormAttribute subAttr = null;

		// output
		sbOut.append("var " + prefix + " = new Object();" + PTUtility.Line_Separator);
		sbOut.append(prefix + ".relation = unescape(" + "\"" + PTUtility.escape16(relName) + "\");" + PTUtility.Line_Separator);
		sbOut.append(prefix + ".parent = unescape(" + "\"" + PTUtility.escape16(objID) + "\");" + PTUtility.Line_Separator);

		// An unmatched relation type writes nothing between the quotes, so .type ends up as an
		// empty string and only a log line records it.
		sbOut.append(prefix + ".type = " + "\"");

		switch (typ) {
		case PTUtility.id_PROBLEM_PROBLEM:
			sbOut.append("CCM_PROBLEM_PROBLEM");
			break;
		case PTUtility.id_PROBLEM_TASK:
			sbOut.append("CCM_PROBLEM_TASK");
			break;
		case PTUtility.id_PROBLEM_OBJECT:
			sbOut.append("CCM_PROBLEM_OBJECT");
			break;
		case PTUtility.id_TASK_PROBLEM:
			sbOut.append("CCM_TASK_PROBLEM");
			break;
		case PTUtility.id_TASK_TASK:
			sbOut.append("CCM_TASK_TASK");
			break;
		case PTUtility.id_TASK_OBJECT:
			sbOut.append("CCM_TASK_OBJECT");
			break;
		case PTUtility.id_OBJECT_PROBLEM:
			sbOut.append("CCM_OBJECT_PROBLEM");
			break;
		case PTUtility.id_OBJECT_TASK:
			sbOut.append("CCM_OBJECT_TASK");
			break;
		case PTUtility.id_OBJECT_OBJECT:
			sbOut.append("CCM_OBJECT_OBJECT");
			break;
		default:
			log.info("PTRelation: Invalid Relation Type");
			break;
		}

		sbOut.append("\";");
		sbOut.append(PTUtility.Line_Separator);

		sbOut.append(prefix);
		sbOut.append(".objects = new Array();");
		sbOut.append(PTUtility.Line_Separator);

		int nCnt = 0;
		// nCnt is incremented in the loop update, so array indices run from 0 in the enumeration
		// order of subItems.
		for (Enumeration subItemEnum = subItems.enumValues(); subItemEnum.hasMoreElements(); nCnt++) {
			subItem = ( FormItem ) subItemEnum.nextElement();
			int nAttrCnt = subItem.attributeCount();

			String objName = prefix + ".objects[" + Integer.toString(nCnt) + "]";
			sbOut.append(objName + " = new Object();" + PTUtility.Line_Separator);

			for (int nA = 0; nA < nAttrCnt; nA++) {
				subAttr = subItem.getAttribute(nA);
				String name = subAttr.getName();
				// Values are formatted with the REPORT_DATE_FORMAT local parameter and escaped,
				// but the attribute name is written as a raw property name.
				String value = subAttr.getShowFormattedValue((String) this.getLocalParam("REPORT_DATE_FORMAT"));
				sbOut.append(objName);
				sbOut.append(".");
				sbOut.append(name);
				sbOut.append(" = unescape(\"");
				sbOut.append(PTUtility.escape16(value));
				sbOut.append("\");");
				sbOut.append(PTUtility.Line_Separator);
			}
		}

		return sbOut.toString();
	}

	/**
	 * Replaces each character that is not a letter, digit, underscore or dollar sign with an
	 * underscore and keeps the length, so "a-b c" becomes "a_b_c".
	 */
	private static String toIdentifierPart(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append((Character.isLetterOrDigit(c) || c == '_' || c == '$') ? c : '_');
		}
		return sb.toString();
	}

}
