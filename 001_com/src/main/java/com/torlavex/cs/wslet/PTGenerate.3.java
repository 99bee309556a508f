package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PTGenerate extends Wslet implements Comparator
{
	static final Logger log = Logger.getLogger(PTGenerate.class);

	/**
	 * Must be filled under CRP_XML, NODE, DOCUMENT, LIFECYCLE and ROLE_NAME before any generator
	 * runs. NODE may be null, but the others are read without checks.
	 */
	private Hashtable ContextData = null;

	/**
	 * Builds the script function init_form(). Each attribute with a matching local parameter gets
	 * one setValue call. Any control type not listed in the switch fails the whole form.
	 */
	private String genSubmitInitFunction() throws Exception
	{
		boolean showonly       = getLocalParam("SHOW_ONLY") == null ? false : true;
		boolean noattachments  = getLocalParam("NO_ATTACHMENTS") == null ? false : true;

		StringBuilder  sb                   = new StringBuilder("");
		CrProcessMgr   crpXml               = (CrProcessMgr)  ContextData.get("CRP_XML");
		Node           isdNode              = (Node)          ContextData.get("NODE");
		Document       docObj               = (Document)      ContextData.get("DOCUMENT");
		Node           lcNode               = (Node)          ContextData.get("LIFECYCLE");
		String         curRole              = (String)        ContextData.get("ROLE_NAME");

		// Get the required and optional attributes for the entire form.
		//
		Node[] reqatt = null;
		Node[] reqroatt = null;
		// With no NODE, only the form-level attributes are used and reqroatt stays null, so no
		// read-only attributes are added.
		if (isdNode != null)
		{
			reqatt = concat(
					crpXml.GetReqAttributes(docObj, lcNode, isdNode, showonly, curRole),
					crpXml.GetOptAttributes(docObj, lcNode, isdNode, showonly, curRole));
			reqroatt = crpXml.GetROAttributes(docObj, lcNode, isdNode, false, curRole);
		}
		else
		{
			reqatt = concat(
					GetReqAttributes(crpXml,docObj,curRole),
					GetOptAttributes(crpXml,docObj,curRole));
		}

		// Add the read-only attributes, except modify_time.
		List list = new ArrayList();
		if(reqroatt != null)
		{
			for(Node n : reqroatt)
			{
				if(!"modify_time".equals(crpXml.getNodeAttribute(n, "NAME", "ATTRIBUTE")))
				{
					list.add(n);
				}
			}
		}
		if(list.size()>0)
		{
			reqatt = concat(reqatt, (Node[])list.toArray(new Node[list.size()]));
		}

		// Sorting runs after the read-only attributes are appended, so they are ordered too. The
		// setValue calls are emitted in this order.
		reqatt = dependencySort(reqatt, crpXml.getSourceAttributes(docObj),crpXml);

		String indent = "";

		sb.append("function init_form()" + PTUtility.Line_Separator);
		sb.append("{" + PTUtility.Line_Separator);
		indent = "  ";


		int l = reqatt.length;
		for(int i = 0; i < l; i++)
		{
			String nodename = null;
			try
			{
				nodename = crpXml.getNodeAttribute(reqatt[i], "NAME", "ATTRIBUTE");
				String controlType = crpXml.getBaseWebType(crpXml.getNodeAttribute(reqatt[i],"TYPE","ATTRIBUTE"));

				String paramName = null;
				// The parameter value is written into the script as an unquoted expression, while
				// the attribute name is written inside quotes.
				paramName = (String)getLocalParam(nodename);

				// Pseudo attributes are skipped before the switch, so they never reach the
				// throwing default.
				if(PTUtility.isPseudoAttribute(nodename)) continue;

				switch(PTUtility.getControlType(controlType))
				{
					// These control types receive a value. A new control type must join this list
					// or the ignored list below, or generation throws.
					case 6:
					case 7:
					case 11:
					case 12:
					case 71:
					case 122:
					case 157:
					case 172:
					case 173:
					case 201:
					case 306:
					case 336:
					case 352:
						if(paramName!=null)
						{
							sb.append("CtrlUtils.setValue('")
							 	.append(nodename)
							 	.append("',")
							 	.append(paramName)
							 	.append(",")
							 	.append("true")
							 	.append(");")
							 	.append(PTUtility.Line_Separator);
						}
						break;
					case 199:
					case 285:
					case 296:
					case 355:
					case 356:
					case 357:
					case 358:
					case 359:
					case 361:
						break;
					default:
						log.info("genSubmitInitFunction(): Attribute: " + nodename + ": Unknown DataType");
						throw new Exception("genSubmitInitFunction(): Attribute: " + nodename + ": Unknown DataType");
				}
			}
			catch(Exception ex)
			{
				log.info("genSubmitInitFunction(): Attribute: " + nodename + ": " + ex.getMessage());
				throw ex;
			}
		}

		if(!noattachments)
		{
			sb.append(indent)
			  .append("init_attachment_form();")
			  .append(PTUtility.Line_Separator);
		}

		sb.append("}")
		  .append(PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Like genSubmitInitFunction, but a preference attribute with no local parameter falls back to
	 * its "user_" script variable. Outside submit-only mode, a value is set only when the control
	 * has none yet.
	 */
	private String genSubmitAutoInitFunction() throws Exception
	{
		boolean showonly       = getLocalParam("SHOW_ONLY") == null ? false : true;
		boolean transitiononly = getLocalParam("TRANSITION_ONLY") == null ? false : true;
		boolean submitonly     = getLocalParam("SUBMIT_ONLY") == null ? false : true;
		boolean copyonly	   = getLocalParam("COPY_ONLY") == null ? false : true;
		boolean noattachments  = getLocalParam("NO_ATTACHMENTS") == null ? false : true;

		StringBuilder  sb                   = new StringBuilder("");
		CrProcessMgr   crpXml               = (CrProcessMgr)  ContextData.get("CRP_XML");
		Node           isdNode              = (Node)          ContextData.get("NODE");
		Document       docObj               = (Document)      ContextData.get("DOCUMENT");
		Node           lcNode               = (Node)          ContextData.get("LIFECYCLE");
		String         curRole              = (String)        ContextData.get("ROLE_NAME");
		// The target lifecycle drives the preference attributes in copy mode. It also drives the
		// read-only attributes in every mode.
		Node           toLcNode 			= (Node) 		  getToLifeCycle(crpXml, docObj, isdNode);
		Node[] 		   autoFieldArray 		= copyonly ? crpXml.getUserPrefAttributes(docObj, toLcNode) : crpXml.getUserPrefAttributes(docObj, lcNode);

		// Get the required and optional attributes for the entire form.
		//
		Node[] reqatt = null;
		Node[] reqroatt = null;
		if (isdNode != null)
		{
			// The first flag set wins. The show, transition and default branches all pass true,
			// while submit and copy pass false.
			if(showonly)
			{
				reqatt =
					concat(
							crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
							crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			else if(transitiononly)
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			else if(submitonly)
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, false, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, false, curRole));
			}
			else if(copyonly)
			{
				// Copy mode takes required attributes from the target lifecycle but optional ones
				// from the current lifecycle.
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, toLcNode, isdNode, false, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, false, curRole));
			}
			else
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			reqroatt = crpXml.GetROAttributes(docObj, toLcNode, isdNode, false, curRole);
		}
		else
		{
			reqatt = concat(
					GetReqAttributes(crpXml,docObj,curRole),
					GetOptAttributes(crpXml,docObj,curRole));
		}


		// Add the read-only attributes, except modify_time.
		List list = new ArrayList();
		if(reqroatt != null)
		{
			for(Node n : reqroatt)
			{
				if(!"modify_time".equals(crpXml.getNodeAttribute(n, "NAME", "ATTRIBUTE")))
				{
					list.add(n);
				}
			}
		}
		if(list.size()>0)
		{
			reqatt = concat(reqatt, (Node[])list.toArray(new Node[list.size()]));
		}

		reqatt = dependencySort(reqatt, crpXml.getSourceAttributes(docObj),crpXml);

		String indent = "    ";

		sb.append("function init_form()" + PTUtility.Line_Separator);
		sb.append("{" + PTUtility.Line_Separator);


		// Attributes with user preferences fall back to the matching "user_" script variable.
		Hashtable htMap = new Hashtable();
		// A preference attribute named severity maps to the script variable user_severity.
		for(int i=0;i<autoFieldArray.length;i++)
		{
			String nodename = crpXml.getNodeAttribute(autoFieldArray[i], "NAME", "ATTRIBUTE");
			htMap.put(nodename, "user_"+nodename);
		}

		int l = reqatt.length;
		for(int i = 0; i < l; i++)
		{
			String nodename = null;
			try
			{
				nodename = crpXml.getNodeAttribute(reqatt[i], "NAME", "ATTRIBUTE");
				String controlType = crpXml.getBaseWebType(crpXml.getNodeAttribute(reqatt[i],"TYPE","ATTRIBUTE"));
				String paramName = null;
				paramName = (String)getLocalParam(nodename);
				// An explicit local parameter takes precedence over the user-preference variable.
				if(paramName==null) paramName = (String) htMap.get(nodename);

				if(PTUtility.isPseudoAttribute(nodename)) continue;

				switch(PTUtility.getControlType(controlType))
				{
					case 6:
					case 11:
					case 12:
					case 71:
					case 122:
					case 157:
					case 172:
					case 173:
					case 201:
					case 306:
					case 336:
					case 352:
						// The length test skips empty values. In submit-only mode there is no
						// hasValue guard, so an existing value is overwritten.
						if(paramName!=null)
						{
							if(submitonly)
							{
								sb.append(indent)
								  .append("if (")
								  .append(paramName)
								  .append(".length > 0)")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
								  .append(indent)
								  .append("CtrlUtils.setValue(document.getElementById('")
								  .append(nodename)
								  .append("'),")
								  .append(paramName)
								  .append(",true);")
								  .append(PTUtility.Line_Separator);
							}
							else
							{
								sb.append(indent)
									.append("if (!CtrlUtils.hasValue('")
									.append(nodename)
									.append("'))")
									.append(PTUtility.Line_Separator);
								sb.append(indent)
								  .append("{")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
								  .append(indent)
								  .append("if (")
								  .append(paramName)
								  .append(".length > 0)")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
									.append(indent)
									.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append("}")
									.append(PTUtility.Line_Separator);
							}
						}
						break;
					// Type 7 has no length test, so an empty variable still sets the value.
					case 7:
						if(paramName!=null)
						{
							if(submitonly)
							{
								sb.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);
							}
							else
							{
								sb.append(indent)
									.append("if(!CtrlUtils.hasValue('")
									.append(nodename)
									.append("'))")
									.append(PTUtility.Line_Separator);
								sb.append(indent)
									.append("{")
									.append(indent)
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append("}")
									.append(PTUtility.Line_Separator);
							}
						}
						break;

					case 199:
					case 285:
					case 296:
					case 355:
					case 356:
					case 357:
					case 358:
					case 359:
					case 361:
						break;

					default:
						log.info("genSubmitAutoInitFunction(): Attribute: " + nodename + ": Unknown DataType");
						throw new Exception("genSubmitAutoInitFunction(): Attribute: " + nodename + ": Unknown DataType");
				}
			}
			catch(Exception ex)
			{
				log.info("genSubmitAutoInitFunction(): Attribute: " + nodename + ": " + ex.getMessage());
				throw ex;
			}
		}

		if(!noattachments)
		{
			  // The indent is written literally here because the local indent is four spaces.
			  sb.append("  init_attachment_form();")
			  .append(PTUtility.Line_Separator);
		}

		sb.append("}")
		  .append(PTUtility.Line_Separator);

		return sb.toString();
	}

}
