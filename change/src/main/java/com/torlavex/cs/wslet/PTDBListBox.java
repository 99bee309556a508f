/*
 * Renders OPTION elements for a list box of objects related to a source object through a named
 * relationship. doRun checks the error holder, token and relationship parameters, parses the
 * requested attributes into a FormData, and calls the RelationApi lookup for the relation type,
 * which fills that FormData. getValuesAsHTML then writes one OPTION per entry, with attribute
 * order set by per-attribute local parameters. Failures are recorded on PT_ERROR and return null;
 * no match returns a non-breaking space.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

public class PTDBListBox extends BaseRelation
{
	static final Logger log = Logger.getLogger(CSAttribute.class);

	protected String doRun()
	{
		PTError errors = (PTError) getGlobalParam("PT_ERROR");
		if(errors == null)
		{
			//Nothing to deliver.
			return null;
		}

		if(errors.isFatalError() == true)
		{
			return null;
		}

		String problem_number = (String) getGlobalParam("problem_number");
		String strCVID = (String) getGlobalParam("CVID_LIST");
		// A CVID list without a problem number produces empty output and no error.
		if (problem_number == null && strCVID != null) {
			return "";
		}
		String token = (String) getGlobalParam("token");
		if (token == null) {
			errors.appendMessage("Invalid Token Identifier");
			errors.setGeneralError();
			return null;
		}
		UserInfo activeUserInfo;
		try {
			CcmApi api = new CcmApi();
			// The token must resolve to an active user, who is passed to every lookup.
			activeUserInfo = api.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			errors.appendMessage("Invalid Token Identifier");
			errors.setGeneralError();
			return null;
		}
		String database = (String) getGlobalParam("from_db_path");
		int relationType = getRelationType();
		String relationshipName = getRelationName(relationType);
		String sourceObjectId = getIdentifierValue(relationType);

		if(relationshipName == null)
		{
			errors.appendMessage("Invalid relationship identifier.");
			errors.setGeneralError();
			return null;
		}
		if(sourceObjectId == null)
		{
			errors.appendMessage("Invalid source identifier specified.");
			errors.setGeneralError();
			return null;
		}

		// ParseObjects receives all local parameters, which also carry the per-attribute sort
		// numbers read later.
		FormData fd = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), errors);
		if(errors.isFatalError()){
			errors.appendMessage("Failed to parse objects.");
			return null;
		}

		String truncate = (String) getLocalParam("TRUNCATE");
		// Stays 0 when TRUNCATE is absent and is passed on to each lookup.
		int truncateNumber = 0;
		if (truncate != null){
			truncateNumber = Integer.parseInt(truncate);
		}
		boolean foundEntry = false;
		RelationApi relationApi = new RelationApi(errors);
		switch (relationType) {
			case PTUtility.id_PROBLEM_PROBLEM:
				foundEntry = relationApi.lookupProblemToProblemRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_PROBLEM_TASK:
				foundEntry = relationApi.lookupProblemToTaskRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_PROBLEM_OBJECT:
				foundEntry = relationApi.lookupProblemToObjectRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_TASK_PROBLEM:
				foundEntry = relationApi.lookupTaskToProblemRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_TASK_TASK:
				foundEntry = relationApi.lookupTaskToTaskRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_TASK_OBJECT:
				// Only the task-to-object lookup also receives from_db_path.
				foundEntry = relationApi.lookupTaskToObjectRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, database, truncateNumber);
				break;
			case PTUtility.id_OBJECT_PROBLEM:
				foundEntry = relationApi.lookupObjectToProblemRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_OBJECT_TASK:
				foundEntry = relationApi.lookupObjectToTaskRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			case PTUtility.id_OBJECT_OBJECT:
				foundEntry = relationApi.lookupObjectToObjectRelationship(token, activeUserInfo, fd, relationshipName, sourceObjectId, truncateNumber);
				break;
			default:
				// An unrecognised relation type returns a non-breaking space without recording an
				// error.
				return "&nbsp;";
		}
		if (!foundEntry) {
			return "&nbsp;";
		}
		// The lookup can record errors because RelationApi was built on the same error holder.
		if(errors.isFatalError())
		{
			errors.appendMessage("PTDBListBox Wslet failure.");
			errors.setGeneralError();
			return null;
		}
		return getValuesAsHTML(fd, relationType);
	}
	
	private String getValuesAsHTML(FormData relationTypeData, int relationType) {
		// Example: a delimiter "|" becomes " | "; without one, a single space separates values.
		String attr_delimiter = (String)getLocalParam("ATTR_DELIMITER");
		if(attr_delimiter != null){
			attr_delimiter = " " + attr_delimiter + " ";
		} else
		{
			attr_delimiter = " ";
		}
		StringBuilder sbHTML = new StringBuilder("");
		for (Enumeration e = relationTypeData.enumKeys(); e.hasMoreElements();)
		{
			String objectId = (String)e.nextElement();
			sbHTML.append("<OPTION VALUE=");
			sbHTML.append(objectId);
			sbHTML.append(">");
			// Problem and task targets show their id as option text; object targets show only
			// attributes.
			switch(relationType){
			case PTUtility.id_PROBLEM_PROBLEM:
			case PTUtility.id_TASK_PROBLEM:
			case PTUtility.id_OBJECT_PROBLEM:
				sbHTML.append(objectId);
				break;
			case PTUtility.id_PROBLEM_TASK:
			case PTUtility.id_TASK_TASK:
			case PTUtility.id_OBJECT_TASK:
				sbHTML.append(objectId);
				break;
			case PTUtility.id_PROBLEM_OBJECT:
			case PTUtility.id_TASK_OBJECT:
			case PTUtility.id_OBJECT_OBJECT:
				break;
			default:
				log.info("PTDBListBox: Invalid Relation Type");
				break;
			}
			
			FormItem fi = relationTypeData.getItem(objectId);
			int attrCount = fi.attributeCount();
			// Slots are indexed by sort number and prefilled with "" so set works by index and
			// unused slots are skipped later.
			List<String> collect = new ArrayList<String>(attrCount);			
			for(int count = 0;count < attrCount;count++){
				collect.add("");
			}
			// Starts true for targets whose id text was already written, so the first attribute
			// gets a delimiter before it.
			boolean addedDelimiter = relationType == PTUtility.id_PROBLEM_PROBLEM || relationType == PTUtility.id_PROBLEM_TASK || relationType == PTUtility.id_TASK_PROBLEM || relationType == PTUtility.id_TASK_TASK || relationType == PTUtility.id_OBJECT_PROBLEM || relationType == PTUtility.id_OBJECT_TASK;
			for (int count = 0; count < attrCount; count++)
			{
				String name = fi.getAttribute(count).getName();
				// Identifier attributes are left out because the id is already the option value.
				if (!name.equals("problem_number") && !name.equals("task_number") && !name.equals("cvid"))
				{
					String value = StringUtils.encodeString(fi.getAttribute(count).getShowFormattedValue((String) getLocalParam("REPORT_DATE_FORMAT")), (String)getLocalParam("REPORT_ENCODING"));
					// The local parameter named after the attribute gives its position: empty
					// appends the value now in natural order, and a number places it in that
					// collect slot.
					String sort = (String) getLocalParam(name);
					if (sort.length() == 0)
					{
						if(addedDelimiter)
						{
							sbHTML.append(attr_delimiter);
						}
						sbHTML.append(value);
						addedDelimiter = true;
					}
					else
					{
						try{
							// A non-numeric index, or one outside 0 to attrCount-1, throws and the
							// value is appended inline instead.
							collect.set(Integer.parseInt((String)getLocalParam(name)), value);
						} catch (Exception ex) {
							log.info("PTDBListBox: Invalid Sort Number");
							log.error(ex);
							if(addedDelimiter){
								sbHTML.append(attr_delimiter);
							}
							sbHTML.append(value);
							addedDelimiter = true;
						}
						
					}
				}
			}
			boolean addedDelimiter2 = addedDelimiter;
			// Sorted values follow the unsorted ones. Example: task 12 with status "open" (empty
			// parameter) and owner "admin" (parameter "0") gives "<OPTION VALUE=12>12 open
			// admin</OPTION>".
			for(int count = 0;count<collect.size();count++){
				String colValue = collect.get(count);
				if(colValue.length()>0){
					if(addedDelimiter2){
						sbHTML.append(attr_delimiter);
					}
					sbHTML.append(colValue);
					addedDelimiter2 = true;
				}
			}
			sbHTML.append("</OPTION>");
		}
		return sbHTML.toString();
	}
}
