/*
 * Translates between the internal change-request, task and configuration objects and the generated
 * SOAP types in both directions, mostly by sizing a SOAP array to the source collection and
 * filling it in iteration order. Form-data results are turned into change requests or tasks by
 * walking the item keys in sorted order; each item's cvtype is checked, and items of the wrong
 * kind are logged and dropped rather than failing the call. Attribute values are converted through
 * one shared SoapAttributeConverter. The value type is taken either from the CrProcess attribute
 * definition (change requests) or from the system-data web type (tasks).
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.Attachment;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.webservices.types.Attribute;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.Named;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition;
import com.torlavex.cs.webservices.types.ArrayOfChangeRequest;
import com.torlavex.cs.webservices.types.ArrayOfDatabaseInfo;
import com.torlavex.cs.webservices.types.ArrayOfListboxEntry;
import com.torlavex.cs.webservices.types.ArrayOfStateDefinition;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.ArrayOfSubmitStates;
import com.torlavex.cs.webservices.types.ArrayOfTask;
import com.torlavex.cs.webservices.types.AttachmentDetail;
import com.torlavex.cs.webservices.types.ChangeRequest;
import com.torlavex.cs.webservices.types.DatabaseInfo;
import com.torlavex.cs.webservices.types.ListboxEntry;
import com.torlavex.cs.webservices.types.StateType;
import com.torlavex.cs.webservices.types.SubmitState;
import com.torlavex.cs.webservices.types.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility methods that work with soap/api types
 */
class SoapTypes {
	static final String SCCS_ID = "@(#) %full_filespec: SoapTypes.java,11:java:W#2 %";
	final static Logger log = Logger.getLogger(SoapTypes.class);

	/**
	 * Single converter instance used by every method here for the per-value conversion between
	 * SOAP, form and API attributes.
	 */
	private static final SoapAttributeConverter attributeConverter = new SoapAttributeConverter();

	/**
	 * Filled once in the static block with the three lowercase meta-state names and only read
	 * afterwards.
	 */
	private static final Map<String, StateType> stateTypes = Generic.hashMap(3);
	static {
		stateTypes.put("closed", StateType.closed);
		stateTypes.put("open", StateType.open);
		stateTypes.put("ignore", StateType.ignore);
	}

	/**
	 * The name is lowercased before lookup, so "Open" and "OPEN" both give StateType.open; any
	 * name outside the three keys yields null.
	 */
	private static StateType stateTypeForName(String name) {
		return stateTypes.get(name.toLowerCase());
	}

	/**
	 * Each state's meta-state enum name is mapped through stateTypeForName, so a meta-state
	 * without a matching key leaves the SOAP stateType null while the other fields are still
	 * copied.
	 */
	static ArrayOfStateDefinition convertStateDefs(
			Collection<StateDefinition> states) {
		ArrayOfStateDefinition soapStateDefs = new ArrayOfStateDefinition();
		soapStateDefs
				.setStateDefinition(new com.torlavex.cs.webservices.types.StateDefinition[states
						.size()]);

		int i = 0;
		for (StateDefinition state : states) {
			com.torlavex.cs.webservices.types.StateDefinition soapStateDef = new com.torlavex.cs.webservices.types.StateDefinition();
			soapStateDef.setName(state.getName());
			soapStateDef.setLabel(state.getLabel());
			soapStateDef.setDescription(state.getDescription());
			soapStateDef.setCanAssociateTasks(state.canAssociateTasks());
			soapStateDef.setCanDisassociateTasks(state.canDisassociateTasks());
			soapStateDef.setStateType(stateTypeForName(state.getMetaState()
					.name()));
			soapStateDefs.getStateDefinition()[i++] = soapStateDef;
		}
		return soapStateDefs;
	}

	/**
	 * Builds new SubmitState objects holding only label and value rather than reusing the input
	 * instances in the output array.
	 */
	static ArrayOfSubmitStates convertSubmitDetails(List<SubmitState> details) {

		ArrayOfSubmitStates soapSubmitDetails = new ArrayOfSubmitStates();
		soapSubmitDetails.setSubmitState(new SubmitState[details.size()]);

		int i = 0;
		for (SubmitState detail : details) {

			SubmitState soapSubmitDetail = new SubmitState();
			soapSubmitDetail.setLabel(detail.getLabel());
			soapSubmitDetail.setValue(detail.getValue());
			soapSubmitDetails.getSubmitState()[i++] = soapSubmitDetail;
		}
		return soapSubmitDetails;
	}

	/**
	 * Output order follows the list order; each slot holds exactly the element's getName().
	 */
	static ArrayOfString convertNamesToStrings(List<? extends Named> nameables) {
		ArrayOfString strings = new ArrayOfString();
		strings.setString(new String[nameables.size()]);

		int i = 0;
		for (Named named : nameables) {
			strings.getString()[i++] = named.getName();
		}

		return strings;
	}

	/**
	 * The result is positional: after it.next(), previousIndex() is the index of the element just
	 * returned, so the first attribute lands in slot 0. The type comes from the process
	 * definition, so an unknown name fails with ChangeRuntimeException.
	 */
	static com.torlavex.cs.api.Attribute[] convertSoapToApiAttributes(
			List<Attribute> soapAttributes, CrProcess process) {
		com.torlavex.cs.api.Attribute[] attributes = new com.torlavex.cs.api.Attribute[soapAttributes
				.size()];
		for (ListIterator<Attribute> it = soapAttributes.listIterator(); it
				.hasNext();) {
			Attribute soapAttribute = it.next();
			attributes[it.previousIndex()] = attributeConverter
					.convertToApiAttribute(soapAttribute, getAttributeDef(
							soapAttribute.getName(), process).getType());
		}
		return attributes;
	}

	static ArrayOfString convertStrings(Collection<String> strings) {
		ArrayOfString soapStrings = new ArrayOfString();
		soapStrings.setString(strings.toArray(new String[strings.size()]));
		return soapStrings;
	}

	/**
	 * Slots are filled in the set's iteration order, which the caller controls through the Set
	 * implementation passed in.
	 */
	static ArrayOfDatabaseInfo convertDatabaseInfo(Set<DatabaseEntry> entries) {
		ArrayOfDatabaseInfo arrayOfInfo = new ArrayOfDatabaseInfo();
		arrayOfInfo.setDatabaseInfo(new DatabaseInfo[entries.size()]);
		int i = 0;
		for (DatabaseEntry entry : entries) {
			DatabaseInfo info = new DatabaseInfo();
			info.setName(entry.getName());
			info.setLabel(entry.getLabel());
			info.setDescription(entry.getDescription());
			info.setEnabled(entry.isEnabled());
			arrayOfInfo.getDatabaseInfo()[i++] = info;
		}
		return arrayOfInfo;
	}

	static ArrayOfString convertAttributeNamesToStrings(
			List<AttributeFormat> attributeFormats) {
		ArrayOfString strings = new ArrayOfString();
		strings.setString(new String[attributeFormats.size()]);

		int i = 0;
		for (AttributeFormat attributeFormat : attributeFormats) {
			strings.getString()[i++] = attributeFormat.getAttributeName();
		}

		return strings;
	}

	/**
	 * The attachment name becomes the SOAP label and the attachment date is turned into a Calendar
	 * through WsUtils.toXmlCal.
	 */
	static ArrayOfAttachmentDetail convertAttachments(
			List<Attachment> attachments) {
		ArrayOfAttachmentDetail details = new ArrayOfAttachmentDetail();
		details.setAttachment(new AttachmentDetail[attachments.size()]);

		int i = 0;
		for (Attachment attachment : attachments) {
			AttachmentDetail detail = new AttachmentDetail();
			detail.setId(attachment.getId());
			detail.setLabel(attachment.getName());
			detail.setDescription(attachment.getDescription());
			detail.setRelateTime(WsUtils
					.toXmlCal(attachment.getAttachmentDate()));
			details.getAttachment()[i++] = detail;
		}

		return details;
	}

	/**
	 * The bean's name becomes the listbox label and its value the listbox value.
	 */
	static ArrayOfListboxEntry convertListboxEntries(List<NameValueBean> entries) {
		ArrayOfListboxEntry listboxEntries = new ArrayOfListboxEntry();
		listboxEntries.setListboxEntry(new ListboxEntry[entries.size()]);

		int i = 0;
		for (NameValueBean bean : entries) {
			ListboxEntry entry = new ListboxEntry();
			entry.setLabel(bean.getName());
			entry.setValue(bean.getValue());
			listboxEntries.getListboxEntry()[i++] = entry;
		}

		return listboxEntries;
	}

	static ArrayOfAttributeDefinition convertAttributeDefs(
			List<AttributeDefinition> attrDefs) {
		ArrayOfAttributeDefinition arrayOfDef = new ArrayOfAttributeDefinition();
		arrayOfDef
				.setAttributeDefinition(new com.torlavex.cs.webservices.types.AttributeDefinition[attrDefs
						.size()]);
		int i = 0;
		for (AttributeDefinition attributeDef : attrDefs) {
			com.torlavex.cs.webservices.types.AttributeDefinition soapAttributeDef = new com.torlavex.cs.webservices.types.AttributeDefinition();
			soapAttributeDef.setName(attributeDef.getName());
			// The SOAP label takes the definition's alias, not its name.
			soapAttributeDef.setLabel(attributeDef.getAlias());
			soapAttributeDef.setQueriable(attributeDef.isQueryAttribute());
			soapAttributeDef.setReportable(attributeDef.isReportAttribute());
			soapAttributeDef.setType(attributeDef.getType());
			soapAttributeDef.setWebtype(attributeDef.getWebType());
			arrayOfDef.getAttributeDefinition()[i++] = soapAttributeDef;
		}

		return arrayOfDef;
	}

	/**
	 * Change-request attributes are typed by their definition in the given process, unlike task
	 * attributes, which use the system-data web type.
	 */
	static FormData convertCrAttributesToFormData(
			Collection<Attribute> attributes, CrProcess process) {
		FormData formData = new FormData();

		for (Attribute attribute : attributes) {
			String type = getAttributeDef(attribute.getName(), process)
					.getType();
			formData.addAttribute(attributeConverter.convertToFormAttribute(
					attribute, type));
		}

		return formData;
	}

	static FormData convertTaskAttributesToFormData(
			java.util.Collection<com.torlavex.cs.webservices.types.Attribute> attributes) {

		FormData formData = new FormData();

		for (com.torlavex.cs.webservices.types.Attribute attribute : attributes) {
			AttributeEntry attrEntry = PTUtility.getSystemData()
					.getAttributeEntry(attribute.getName());

			// Attributes with no system-data entry fall back to PTUtility.id_READONLY as their web
			// type.
			int webType = attrEntry == null ? PTUtility.id_READONLY
					: attrEntry.getWebTypeId();

			formData.addAttribute(attributeConverter
					.convertToFormAttributeByWebtype(attribute, webType));
		}

		return formData;
	}

	/**
	 * Rethrows the checked ProcessException as ChangeRuntimeException, so the conversion loops can
	 * call this without declaring it.
	 */
	private static AttributeDefinition getAttributeDef(String name,
			CrProcess process) {
		try {
			return process.getAttributeDef(name);
		} catch (ProcessException e) {
			throw new ChangeRuntimeException(e);
		}
	}

	/**
	 * Items whose cvtype is not "problem" are skipped, so the result can be shorter than
	 * data.size(). A missing problem_number throws IllegalArgumentException, which is not caught
	 * here and ends the whole call.
	 */
	static ArrayOfChangeRequest convertFormDataToChangeRequests(FormData data,
			List<String> attributeNames, CrProcess process) {
		List<ChangeRequest> changeRequests = new ArrayList<ChangeRequest>(data
				.size());

		// Keys are sorted as strings, which fixes the output order; for example "10" sorts before
		// "9".
		List<String> keys = Collections.list(data.enumKeys());
		Collections.sort(keys);

		for (String key : keys) {
			FormItem item = data.getItem(key);
			try {
				changeRequests.add(convertFormItemToChangeRequest(item,
						attributeNames, process));
			} catch (WrongObjectType e) {
				log
						.info("An incorrect object type was found in results that should only include change requests. The object was ignored.");
			}
		}

		ArrayOfChangeRequest soapChangeRequests = new ArrayOfChangeRequest();
		soapChangeRequests.setChangeRequest(changeRequests
				.toArray(new ChangeRequest[changeRequests.size()]));
		return soapChangeRequests;
	}

	/**
	 * One SOAP change request is produced per input, in array order, with no type filtering.
	 */
	static ArrayOfChangeRequest convertCrsToSoapCrs(
			com.torlavex.cs.api.ChangeRequest[] crs, List<String> attributeNames) {

		List<ChangeRequest> soapCrs = new ArrayList<ChangeRequest>(crs.length);

		for (com.torlavex.cs.api.ChangeRequest cr : crs) {
			soapCrs.add(convertCrToSoapCr(cr, attributeNames));
		}

		ArrayOfChangeRequest arrayOfCr = new ArrayOfChangeRequest();
		arrayOfCr.setChangeRequest(soapCrs.toArray(new ChangeRequest[soapCrs
				.size()]));
		return arrayOfCr;
	}

	/**
	 * Checked signal that a form item's cvtype does not match the expected object kind; only the
	 * two form-data list converters catch it, and they skip that item.
	 */
	private static class WrongObjectType extends Exception {
		public WrongObjectType(String msg) {
			super(msg);
		}
	}

	/**
	 * The CRID is read and checked before the cvtype test. An item with no problem_number
	 * therefore fails with IllegalArgumentException even if it is not a change request. Only
	 * requested attributes that have a value are converted, in attributeNames order.
	 */
	private static ChangeRequest convertFormItemToChangeRequest(FormItem item,
			List<String> attributeNames, CrProcess process)
			throws WrongObjectType {

		ChangeRequest soapCR = new ChangeRequest();

		List<Attribute> attributes = new ArrayList<Attribute>(item
				.attributeCount());

		// we're expecting this attribute to exist. in this scenario, it's an
		// error to not find it
		FormAttribute crid = item.getAttribute("problem_number");
		if (crid == null)
			throw new IllegalArgumentException("CRID/problem number is required");
		soapCR.setCrid(crid.getValue());

		ensureIsChangeRequest(item);

		FormAttribute attr = null;
		for (String name : attributeNames) {
			attr = item.getAttribute(name);
			if (attr.hasValue()) {
				attributes.add(attributeConverter.convertToSoapAttribute(attr,
						getAttributeDef(name, process).getType()));
			}
		}

		ArrayOfAttribute array = new ArrayOfAttribute();
		array.setAttribute(attributes
				.toArray(new Attribute[attributes.size()]));
		soapCR.setAttributes(array);

		return soapCR;
	}

	/**
	 * Requested names that the change request does not hold are skipped; the others keep
	 * attributeNames order.
	 */
	private static ChangeRequest convertCrToSoapCr(
			com.torlavex.cs.api.ChangeRequest cr, List<String> attributeNames) {
		ChangeRequest soapCr = new ChangeRequest();

		List<Attribute> soapAttributes = new ArrayList<Attribute>();
		soapCr.setCrid(cr.getCrid());

		for (String name : attributeNames) {
			com.torlavex.cs.api.Attribute attr = cr.getAttribute(name);
			if (attr == null) {
				continue;
			}
			soapAttributes.add(convertToSoapAttribute(attr));
		}

		ArrayOfAttribute array = new ArrayOfAttribute();
		array.setAttribute(soapAttributes
				.toArray(new Attribute[soapAttributes.size()]));
		soapCr.setAttributes(array);
		return soapCr;
	}

	/**
	 * Attributes that are absent or have no value are left out, and each remaining one is typed by
	 * its definition in the process.
	 */
	public static ArrayOfAttribute convertCrFormDataToAttributes(
			FormData formData, List<String> attributeNames, CrProcess process) {
		List<Attribute> attributes = Generic.arrayList();
		for (String name : attributeNames) {
			FormAttribute formAttribute = formData.getAttribute(name);
			if (formAttribute == null || !formAttribute.hasValue()) {
				continue;
			}
			String type = getAttributeDef(name, process).getType();
			attributes.add(attributeConverter.convertToSoapAttribute(
					formAttribute, type));
		}
		return toArray(attributes);
	}

	private static ArrayOfAttribute toArray(List<Attribute> attributes) {
		ArrayOfAttribute array = new ArrayOfAttribute();
		array.setAttribute(attributes.toArray(new Attribute[attributes.size()]));
		return array;
	}

	/**
	 * Names missing from the map are skipped; the output follows attributeNames order, not the
	 * map's order.
	 */
	static ArrayOfAttribute convertToSoapAttributes(
			Map<String, com.torlavex.cs.api.Attribute> apiAttrs,
			List<String> attributeNames) {
		List<Attribute> soapAttributes = Generic.arrayList();

		for (String name : attributeNames) {
			com.torlavex.cs.api.Attribute attr = apiAttrs.get(name);
			if (attr == null) {
				continue;
			}
			soapAttributes.add(convertToSoapAttribute(attr));
		}

		return toArray(soapAttributes);
	}

	/**
	 * Only STRING, BOOLEAN and DATE are handled; any other API type throws ChangeRuntimeException.
	 */
	public static Attribute convertToSoapAttribute(
			com.torlavex.cs.api.Attribute attr) {
		Attribute attribute = new Attribute();
		attribute.setName(attr.getName());
		switch (attr.getType()) {
		case STRING:
			// Control characters are removed from string values before they are placed in the SOAP
			// attribute.
			attribute.setStringValue(StringUtils.stripControlCharacters(attr
					.getStringValue()));
			break;
		case BOOLEAN:
			attribute.setBooleanValue(attr.getBooleanValue());
			break;
		case DATE:
			attribute.setDateTimeValue(WsUtils.toXmlCal(attr.getDateValue()));
			break;
		default:
			throw new ChangeRuntimeException("Unknown attribute type: "
					+ attr.getType());
		}
		return attribute;
	}

	/**
	 * An IndexOutOfBoundsException raised while reading cvtype is turned into
	 * IllegalArgumentException, while a cvtype other than "problem" gives the recoverable
	 * WrongObjectType.
	 */
	private static void ensureIsChangeRequest(FormItem item)
			throws WrongObjectType {
		try {
			FormAttribute formAttribute = item.getAttribute("cvtype");
			if (!formAttribute.getValue().equals("problem")) {
				throw new WrongObjectType(
						"Expected a change request, but found a '"
								+ formAttribute.getValue() + "'.");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(
					"FormItems must include the 'cvtype' attribute to ensure that proper security is enforced for different object types.",
					e);
		}
	}

	/**
	 * Same check as ensureIsChangeRequest, but the expected cvtype is "task".
	 */
	private static void ensureIsTask(FormItem item) throws WrongObjectType {
		try {
			FormAttribute formAttribute = item.getAttribute("cvtype");
			if (!formAttribute.getValue().equals("task")) {
				throw new WrongObjectType("Expected a task, but found a '"
						+ formAttribute.getValue() + "'.");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(
					"FormItems must include the 'cvtype' attribute to ensure that proper security is enforced for different object types.",
					e);
		}
	}

	/**
	 * Mirrors convertFormDataToChangeRequests: keys are sorted as strings and non-task items are
	 * logged and dropped.
	 */
	static ArrayOfTask convertFormDataToTasks(FormData data,
			List<String> attrNames) {
		List<Task> tasks = new ArrayList<Task>(data.size());

		List<String> keys = Collections.list(data.enumKeys());
		Collections.sort(keys);

		for (String key : keys) {
			FormItem item = data.getItem(key);

			try {
				tasks.add(convertFormItemToTask(item, attrNames));
			} catch (WrongObjectType e) {
				log
						.info("An incorrect object type was found in results that should only include tasks. The object was ignored.");
			}
		}

		ArrayOfTask soapTasks = new ArrayOfTask();
		soapTasks.setTask(tasks.toArray(new Task[tasks.size()]));
		return soapTasks;
	}

	/**
	 * Needs task_number before the cvtype check. Requested attributes with a value are converted
	 * by system-data web type, falling back to id_READONLY when no entry exists.
	 */
	private static Task convertFormItemToTask(FormItem item,
			List<String> attrNames) throws WrongObjectType {
		Task task = new Task();
		List<Attribute> attributes = new ArrayList<Attribute>(item
				.attributeCount());

		FormAttribute formAttribute = item.getAttribute("task_number");
		if (formAttribute == null)
			throw new IllegalArgumentException("Task ID/task number is required");
		task.setTaskId(formAttribute.getValue());

		ensureIsTask(item);

		FormAttribute attribute = null;
		for (String attributeName : attrNames) {
			attribute = item.getAttribute(attributeName);

			if (attribute.hasValue()) {
				AttributeEntry attrEntry = PTUtility.getSystemData()
						.getAttributeEntry(attributeName);

				int webType = attrEntry == null ? PTUtility.id_READONLY
						: attrEntry.getWebTypeId();

				attributes.add(attributeConverter
						.convertToSoapAttributeByWebtype(attribute, webType));
			}
		}

		ArrayOfAttribute array = new ArrayOfAttribute();
		array.setAttribute(attributes
				.toArray(new Attribute[attributes.size()]));
		task.setAttributes(array);

		return task;
	}

	/**
	 * Produces one valueless FormAttribute per name, in list order, to describe which attributes a
	 * query should return.
	 */
	static FormData convertAttributeNamesToFormData(List<String> attrNames) {
		FormData formData = new FormData();

		for (String name : attrNames) {
			formData.addAttribute(new FormAttribute(name, false));
		}

		return formData;
	}

}
