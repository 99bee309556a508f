package com.torlavex.cs.wslet;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.Comparator;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <P>Creates elements on web page based on base elements.
 */

public class PTGenerate extends Wslet implements Comparator {
	/**
	 * This method is used to find out whether dependent attributes for a given
	 * attribute appear on the same form or not.
	 *
	 * @param attr_name the attribute for which we are interested in finding its
	 * dependent attributes.
	 * @param dep_attrs delimited list containing all dependent
	 * attributes.
	 * @param common_nodes the attributes which will appear on each and every
	 * page.
	 * @param multi_nodes  the attributes which will appear on only concurrent
	 * or multi form. 
	 * @param trans_nodes  the attributes which will appear on only transition 
	 * form. 
	 * @return true if any of the dependent attributes is there.
	 * @see <code>getListbox</code>.
	 */
	private boolean isDependentAvailable(String attr_name, String dep_attrs,
										 Node[] common_nodes,
										 Node[] multi_nodes,
										 Node[] trans_nodes,
										 CrProcessMgr crpmgr,
										 PTError st)
	{
		try {
		  // A null or empty dependent list means there is nothing to depend on, so the result is
		  // false.
		  if ((dep_attrs != null) && (dep_attrs.length() > 0)) {
			Vector	listingAttr = PTUtility.parseValues(dep_attrs,
														PTUtility.getSystemData()
																 .GetDelimiter());
			int 	numAttributes = listingAttr.size();
			String	na;

			// One flag is kept per listed name, and each starts out false.
			boolean flg[] = new boolean[numAttributes];
			for(int k = 0; k < numAttributes; k++) {
			  flg[k] = false;
			  // common_nodes is scanned for every listed name. multi_nodes and trans_nodes are
			  // scanned for a name only when no match was found before them.
			  for(int i = 0, n = common_nodes.length; i < n; i++) {
			    na = crpmgr.getNodeAttribute(common_nodes[i],
			  						"NAME",
			  						"ATTRIBUTE");

  				// Pseudo attributes and relation-typed attributes are skipped, so they never count
  				// as a present dependent even when their NAME matches.
  				String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  						                                   common_nodes[i],
  						                                   "TYPE",
  						                                   "ATTRIBUTE"));

  				// ignore pseudo attribute, ignore relation attribute
  				if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  					continue;

  				// compareTo returning 0 means exact, case-sensitive equality of the two names.
  				if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {
			      flg[k] = true;
			    }
			  }
			  // multi_nodes and trans_nodes may be null and are then skipped. common_nodes is used
			  // without a null check.
			  if (!flg[k] && (multi_nodes != null)) {
			    for (int i = 0, n = multi_nodes.length; i < n; i++) {
			      na = crpmgr.getNodeAttribute(multi_nodes[i],
			  					"NAME",
			  					"ATTRIBUTE");
  					String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  							                                 multi_nodes[i],
  							                                 "TYPE",
  							                                 "ATTRIBUTE"));

  					// ignore pseudo attribute, ignore relation attribute
  					if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  						continue;
  					if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {

			       	flg[k] = true;
			      }
			    }
			  }
			  if (!flg[k] && (trans_nodes != null)) {
			    for(int i = 0, n = trans_nodes.length; i < n; i++) {
			      na = crpmgr.getNodeAttribute(trans_nodes[i],
			  					"NAME",
			  					"ATTRIBUTE");
  					String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  							                                 trans_nodes[i],
  							                                 "TYPE",
  							                                 "ATTRIBUTE"));

  					// ignore pseudo attribute, ignore relation attribute
  					if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  						continue;
  					if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {

			        flg[k] = true;
			      }
			    }
			  }
			}
			// true as soon as any of the dependent attributes is present
			for (int i = 0; i < numAttributes; i++) {
			  if (flg[i]) {
			    return true;
			  }
			}
			// This is reached when no listed name matched, including when the list parses to no
			// entries.
			return false;
		  }
		} catch (Exception e) {
		  // Any exception during the scan, including one from a null common_nodes or a null NAME,
		  // is recorded in st with the attribute name and reported as no dependent available.
		  st.appendMessage("Define Listbox: " + attr_name);
		}
		return false;
	}

	/**
	 * Builds the PTInclude block for a CCM_LISTBOX attribute. Unlike the other builders, it reads
	 * DEPENDENT_ATTRS from doc and emits SUB_DEP_CHECK.
	 */
	private String getListbox(CrProcessMgr crpmgr,
							  Document doc, String attr_name,
	    					  String act_name, Node[] common_nodes,
	    					  Node[] multi_nodes, Node[] trans_nodes,
							  PTError st, boolean bFormInTable, int totalColumns,
							  String sub_label, String list_name, String process_name,
							  String sublkups_string)
	{
		StringBuilder 	list_content = new StringBuilder("");

		// DEPENDENT_ATTRS holds a delimited list of attribute names. When it is null or empty, the
		// dependency check comes out false.
		String dep_attrs = crpmgr.getCRProcessAttributeValue(doc,
															 attr_name,
                        				                     "DEPENDENT_ATTRS");
        
		// This runs before any output is built. A failed scan only adds a message to st, and the
		// listbox is still generated with SUB_DEP_CHECK set to false.
		boolean flgDependentAvail = isDependentAvailable(attr_name,
														 dep_attrs,
														 common_nodes,
														 multi_nodes,
														 trans_nodes,
														 crpmgr,
														 st);
        
	    // The list name is controlled from the .wsl file.
        String listbox_name = getRelativePathForControl(process_name, attr_name, 
        		list_name, "CCM_LISTBOX");

        // This opening TR and the closing TR after /WSLET depend on the same flag. Keep them
        // paired or the table row is left unbalanced.
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        // Everything between this marker and the /WSLET line forms one nested PTInclude block, and
        // its PARAM comments configure that block.
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        // The name is the control path chosen by getRelativePathForControl, for example
        // attr_controls/base.CCM_LISTBOX.
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        // A null label omits the param, but an empty label is still written.
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        // The custom context is written only when it is non-null and non-empty.
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    // Only the listbox block carries SUB_DEP_CHECK. The boolean is written unquoted as true or
	    // false.
	    list_content.append("<!-- PARAM NAME=SUB_DEP_CHECK VALUE=" + flgDependentAvail + " -->" + PTUtility.Line_Separator);
		// The column count is written unquoted as an integer.
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);
		
		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		// Each form-type flag is tested on its own, so several SUB_TYPE_OF_FORM lines can be
		// written if several local params are set. Presence alone counts: any non-null value, even
		// an empty one, turns the flag on.
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		// COPY_ONLY is read only when SUBMIT_ONLY is absent. Either one writes the same SUBMIT
		// line, so at most one SUBMIT line is emitted.
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the same block as getListbox for a CCM_VALUELISTBOX control, without the dependency
	 * check.
	 */
	private String getValueListbox(String attr_name, String act_name, 
								   boolean bFormInTable, int totalColumns, 
								   String sub_label, String list_name, String process_name,
								   String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");

        // The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_VALUELISTBOX");

        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}

		list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
			
		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the block for a CCM_RELATION control. In addition to the common params, it names the
	 * relation form and the relation.
	 */
	private String getRelation(String attr_name, String act_name, String formName,
							   boolean bNoAction, boolean bFormInTable, 
							   int totalColumns, String sub_label, String list_name,
							   String process_name, String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_RELATION");

		if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_RELATION_FORM_NAME VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
	    // When bNoAction is set, the relation name is the literal NO_ACTION instead of the
	    // attribute name.
	    list_content.append("<!-- PARAM NAME=SUB_RELATION_NAME VALUE='" + (bNoAction ? "NO_ACTION" : attr_name) + "' -->" 
	    		+ PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
			
		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the block for a CCM_HIDDEN control. It has no size and no dependency check.
	 */
	private String getHidden(String attr_name, String act_name,
							 boolean bFormInTable, int totalColumns,
							 String sub_label, String list_name, 
							 String process_name, String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");
		
		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_HIDDEN");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}
	
	/**
	 * Builds the block for a CCM_STRING control. It adds SUB_SIZE, written quoted exactly as
	 * given.
	 */
	private String getString(String attr_name, String size,
	    					 String act_name, boolean bFormInTable, 
	    					 int totalColumns, String sub_label, 
	    					 String list_name, String process_name, String sublkups_string)
	{
		StringBuilder	list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_STRING");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    // The size is passed through as text, and no range or format is checked here.
	    list_content.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + size + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the same block as getString, but resolves a CCM_USER control.
	 */
	private String getUser(String attr_name, String size,
	    					 String act_name, boolean bFormInTable, 
	    					 int totalColumns, String sub_label, 
	    					 String list_name, String process_name, String sublkups_string)
	{
		StringBuilder	list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_USER");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + size + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}
	
    /**
     * This function is used to give relative path for custom controls and base 
     * control, depending upon the availability of the controls on the Template
     * directory.
     * @param reqdVers process whose package template is checked for the control.
     * @param controlName name of control (attribute name).
     * @param newListType list type given as MuTag; it may be an override type.
     * @param baseControlName default base control type.
     * 
     */
	private static String getRelativePathForControl(String reqdVers, String controlName, 
			String newListType, String baseControlName) {
		
		//only if list type is override type we have to use it else we will use default list type
		String controlType = (newListType != null) ? newListType : baseControlName;
		// The control file is the attribute name joined to the control type. For example,
		// attribute "priority" with no override and base type CCM_LISTBOX gives
		// "priority.CCM_LISTBOX". That yields "attr_controls/priority.CCM_LISTBOX" if found, and
		// "attr_controls/base.CCM_LISTBOX" otherwise. The type suffix is kept in both cases, so
		// the fallback always picks the base control of the chosen type. The product directory
		// path is joined to the file name with no separator added, and both locations are checked
		// on every call.
		String controlFile = controlName + "." + controlType;
		
		//this will check if the controlname.controltype is available on the Template 
		boolean existingAttrControl = PackageInstaller.attrControlExistsInPackageTemplate(reqdVers, controlFile);
		
		//this will check if the controlname.controltype is available on the product dir
		boolean existingProductAttrControl = new File(PTUtility.getAttributeControlsDir() +
				controlFile).exists();
		//if any of the above case is true we can use controlname.controltype for generating the 
		//custom controls
		String listBox = "attr_controls/" + ((existingAttrControl || existingProductAttrControl) ? controlName : 
			"base") + "." + controlType;
		
		// Either location is enough to use the attribute's own control: the package template of
		// reqdVers or the product attribute-controls directory.
		return listBox;
	}
}
