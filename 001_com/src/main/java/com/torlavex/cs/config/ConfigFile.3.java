package com.torlavex.cs.config;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Holds parsed configuration sections and writes them back out as tagged text. Load, MergeLoad and
 * loadSecurityData are synchronized, so only one of them runs at a time on an instance.
 */
public class ConfigFile {
	
	// log4j logger
    static final Logger log = Logger.getLogger( ConfigFile.class );

    private final int configFileType;

    private volatile Map<String,AttributeEntry> cfgDefinedAttributes;
    private volatile Hashtable cfgDataUserProfile;
    private volatile Hashtable cfgDataLdapMapping;
    private volatile Hashtable<String,MirroredAttribute> mirroredAttributes;


    /**
     * True only while Load or MergeLoad runs. It is volatile so threads reading it without the
     * lock still see the current value.
     */
    private volatile boolean isLoadingConfig;
	/**
	 * Builds listboxes from the CR process security data. If that data is not loaded, it only
	 * logs. Any exception is logged and swallowed, so listboxes created before the failure stay in
	 * place.
	 */
	public synchronized void loadSecurityData(){
		try
		{
			CrProcessSecurity crProcessSecurity = PTUtility.getCRProcessSecurity();
			if(crProcessSecurity.isCRProcessLoaded())
			{
				
				// The attributes are copied into a new list, so sorting does not reorder the
				// source collection. A fixed order keeps values and labels aligned in every list
				// built below.
				List<AttributeDefinition> attributes = new ArrayList(crProcessSecurity.getSourceAttributes());
				Collections.sort(attributes);
				
				
				// Each value string grows in lockstep with its label string. The delimiter goes
				// onto both only when the value string is already non-empty, so item n of the
				// values matches item n of the labels.
				String srcAttrs = "", srcAttrLabels = "", srcAttrWebtypes = "", queriableAttrs = "", queriableAttrLabels = "", reportableAttrs = "", reportableAttrLabels = "", searchableSubscriptionVal = "", searchableSubscriptionLabel = "";
				for ( AttributeDefinition attribute : attributes )
				{
					 String lfcAttrName = attribute.getName();
	    			 String lfcAttrwebType = crProcessSecurity.getBaseWebType(attribute.getWebType());
	    			 String lfcAttrLabel = attribute.getAlias();
	    			 
	    			boolean inQueryBox = true;
	    			boolean inReportBox = true;
			        
			        // If the query or report flag throws, the attribute is left out of that list
			        // instead of aborting the whole load.
			        try{ inQueryBox = attribute.isQueryAttribute(); } catch( Exception e ){ inQueryBox = false; }
			        try{ inReportBox = attribute.isReportAttribute(); } catch( Exception e ){ inReportBox = false; }
	    			
		     		if (inQueryBox){
		     			if (queriableAttrs.length() > 0) {
		     				queriableAttrs = queriableAttrs + GetDelimiter();
		     				queriableAttrLabels = queriableAttrLabels + GetDelimiter();
		     			}
		     			queriableAttrs = queriableAttrs + lfcAttrName;
		     			queriableAttrLabels = queriableAttrLabels + lfcAttrLabel;
		     		}
		     		if (inReportBox){
		     			if (reportableAttrs.length() > 0) {
		     				reportableAttrs = reportableAttrs + GetDelimiter();
		     				reportableAttrLabels = reportableAttrLabels + GetDelimiter();
		     			}
		     			reportableAttrs = reportableAttrs + lfcAttrName;
		     			reportableAttrLabels = reportableAttrLabels + lfcAttrLabel;
		     		}
		     		// Matched on the base web type, ignoring case.
		     		if (lfcAttrwebType.equalsIgnoreCase("CCM_SUBSCRIPTION")){
		     			if (searchableSubscriptionVal.length() > 0) {
		     				searchableSubscriptionVal = searchableSubscriptionVal + GetDelimiter();
		     				searchableSubscriptionLabel = searchableSubscriptionLabel + GetDelimiter();
		     			}
		     			searchableSubscriptionVal = searchableSubscriptionVal + lfcAttrName;
		     			searchableSubscriptionLabel = searchableSubscriptionLabel + lfcAttrLabel;
		     		}
		     		if (srcAttrs.length() > 0) {
			    			srcAttrs = srcAttrs + GetDelimiter();
			    			srcAttrLabels = srcAttrLabels + GetDelimiter();
			    		}
			    		srcAttrs = srcAttrs + lfcAttrName;
			    		srcAttrLabels = srcAttrLabels + lfcAttrLabel;
			    		
			    		// This grows once per attribute, just like srcAttrs, so
			    		// SOURCE_ATTRIBUTE_WEBTYPES pairs each attribute name with its web type by
			    		// position.
			    		if(srcAttrWebtypes.length() > 0)
			    			srcAttrWebtypes = srcAttrWebtypes + GetDelimiter();
				    	srcAttrWebtypes = srcAttrWebtypes + lfcAttrwebType;
				}
				NewValueListBox("SOURCE_ATTRIBUTES",srcAttrs,srcAttrLabels);
	    		NewValueListBox("SOURCE_ATTRIBUTE_WEBTYPES",srcAttrs,srcAttrWebtypes);
	    		NewValueListBox("QUERIABLE_ATTRIBUTES",queriableAttrs,queriableAttrLabels);
	    		NewValueListBox("REPORTABLE_ATTRIBUTES",reportableAttrs,reportableAttrLabels);
	    		NewValueListBox("SEARCHABLE_ATTRIBUTES",searchableSubscriptionVal,searchableSubscriptionLabel);
	    		
	    		
	            //lifecyclecrstates collects the states of all lifecycles for the crstatus listbox, lifecycles holds every lfc name.
	    		String lifecyclecrs = "";//REPORTABLE_ATTRIBUTES_ + Lfc name
	    		String lifecycles = "";
	    		// The crstatus list starts with the listbox default. When the default is
	    		// non-empty, a delimiter is placed before the first state.
	    		String lifecyclecrstates = GetListboxDefault();
	    		Node[] lifeCycles = crProcessSecurity.getLifeCycles();

	    	    String crQueryValues = null;
	    	    String crQueryLabels = null;
	    	    
	    		int j=lifeCycles.length;
	            for ( int idx=0; idx<j; idx++ ) {
	            	String name = crProcessSecurity.getNodeAttribute( lifeCycles[idx], "NAME", "LIFE_CYCLE" );
	         
	            	if( lifecycles.length() > 0 )
	     	            lifecycles += GetDelimiter();
	            	lifecycles += name;
	            	
	            	if( lifecyclecrs.length() > 0 )
	                    lifecyclecrs += GetDelimiter();
	            	// Names the per-lifecycle value listbox created further down. For lifecycle
	            	// "Dev" this adds "REPORTABLE_ATTRIBUTES_Dev". The whole string becomes
	            	// LIFECYCLE_CR_ATTRS once the loop ends.
	            	lifecyclecrs += "REPORTABLE_ATTRIBUTES_" + name;
	            	
	            	//store transitions from, to and display label in the naming dependent list.
	            	Node[] transitions = crProcessSecurity.getTransitions(lifeCycles[idx]);
	            	String lifecycle_transitions = "";
	            	int k = transitions.length;
	            	for ( int z=0; z<k; z++ ) {
	            		String tname = crProcessSecurity.getNodeAttribute( transitions[z], "NAME", "TRANSITION" );
	            		String tfrom = crProcessSecurity.getNodeAttribute( transitions[z], "FROM_STATE", "TRANSITION" );
	            	    String tto = crProcessSecurity.getNodeAttribute( transitions[z], "TO_STATE", "TRANSITION" );
	            	    String tlabel = crProcessSecurity.getNodeAttribute(transitions[z] , "LABEL", "TRANSITION");
	            		
	            		if( lifecycle_transitions.length() > 0 )
	            			lifecycle_transitions += GetDelimiter();
	            		// Each entry is name:label:from:to, for example "close:Close:open:closed".
	            		lifecycle_transitions += tname;
	            		lifecycle_transitions += (":" + tlabel);
	            		lifecycle_transitions += (":" + tfrom);
	            		lifecycle_transitions += (":" + tto);
	            	}
	                NewListBox( "LIFECYCLE_TRANSITIONS_" + name, lifecycle_transitions, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	            	
	            	//store state names, labels, date attributes and meta-states in the naming dependent list.
	            	String lifecycle_states = "";
	            	Node[] states = crProcessSecurity.getStates(lifeCycles[idx]);
	            	k = states.length;
	            	for ( int z=0; z<k; ++z ) {
	            		String sname = crProcessSecurity.getNodeAttribute( states[z], "NAME", "STATE" );
	            		String slabel = crProcessSecurity.getNodeAttribute( states[z], "LABEL", "STATE" );
	            	    String sdate = crProcessSecurity.getNodeAttribute( states[z], "PT_DATE_ATTR", "STATE" );
	            	    String smetastate = crProcessSecurity.getNodeAttribute( states[z], "META_STATE", "STATE" );

	            	    
	            	    //we don't want to show hidden states thus we wont add them to the list.
	            	    if(sname.compareTo("START_HERE") != 0 && sname.compareTo("COPY") != 0)
	            	    {
		            	    if( lifecyclecrstates.length() > 0 )
	        	  		  		lifecyclecrstates += GetDelimiter();
	        	  	        // crstatus gathers states from every lifecycle. A state name shared by
	        	  	        // two lifecycles appears twice.
	        	  	        lifecyclecrstates += sname;
	        	    		
	            		    if( lifecycle_states.length() > 0 )
	            		    	lifecycle_states += GetDelimiter();
	            	        // Each entry is name:label:date attribute:meta-state.
	            	        lifecycle_states += sname;
		            		lifecycle_states += (":" + slabel);
		            		lifecycle_states += (":" + sdate);
		            		lifecycle_states += (":" + smetastate);
	            	    }
	            	}
	            	NewListBox( "LIFECYCLE_STATES_" + name, lifecycle_states, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	    	    	
	            	// Selectors 0, 1 and 2 go with the source, queriable and reportable lists.
	            	// Those lists must be complete before this loop, which is why they are built
	            	// first.
	            	crQueryValues = crProcessSecurity.GetLFCValues(0,lifeCycles[idx],srcAttrs);
	    	    	crQueryLabels = crProcessSecurity.GetLFCLabels(0,lifeCycles[idx],srcAttrLabels);
	    	    	NewValueListBox("SOURCE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	    	    	
	                crQueryValues = crProcessSecurity.GetLFCValues(1,lifeCycles[idx],queriableAttrs);
	    	    	crQueryLabels = crProcessSecurity.GetLFCLabels(1,lifeCycles[idx],queriableAttrLabels);
	    	    	NewValueListBox("QUERIABLE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	                
	    	    	crQueryValues = crProcessSecurity.GetLFCValues(2,lifeCycles[idx],reportableAttrs);
	        	    crQueryLabels = crProcessSecurity.GetLFCLabels(2,lifeCycles[idx],reportableAttrLabels);
	        	    NewValueListBox("REPORTABLE_ATTRIBUTES_" + name,crQueryValues,crQueryLabels);
	    	    	
	            	// Joins this lifecycle's reportable attributes with the task and object
	            	// reportable lists, using '|' as the separator.
	            	NewList("PROBLEMTASKOBJECTATTRS_" + name, getSectionType("CCM_VALUELISTBOX"), "REPORTABLE_ATTRIBUTES_" + name + "|REPORTABLE_TASK_ATTRIBUTES|REPORTABLE_OBJECT_ATTRIBUTES");
	            }

	  	          NewListBox( "crstatus", lifecyclecrstates, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	  	          
			      NewListBox( "LIFECYCLES", lifecycles, "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM" );
	  	          
	    	      // Runs after the loop so that lifecyclecrs names every lifecycle.
	    	      NewList("LIFECYCLE_CR_ATTRS", getSectionType("CCM_VALUELISTBOX"), lifecyclecrs);
	    	      NewDataListBox("LIFECYCLE_CR_ATTRS", "LIFECYCLE_CR_ATTRS");
			}
			else 
				log.info("CR Process security data is not loaded yet.");
		}
		catch( Exception  e ) {
			log.info("CR Process security data is not loaded yet.");
			log.error(e);
		}
	}

    
	public int getConfigFileType(){ return configFileType; }


	/**
	 * Load and parse a configuration file.
	 */
	public synchronized void Load( String strCfgFileName ) {
		
		// Refuses the four framework files. pt_listbox.cfg is read from the listbox directory
		// through ParseConfiguration. Any other name is read from the wsconfig directory and
		// merged. Blank lines are skipped.
		BufferedReader bufReader = null;
		String szBuf = null;
		
		// The flag is set before the name checks, so every early return must clear it again.
		isLoadingConfig = true;
		
		if ( strCfgFileName.equals("pt.cfg") ){
			log.info("Cannot load pt.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("admin_framework.cfg") ){
			log.info("Cannot load admin_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("user_framework.cfg") ){
			log.info("Cannot load user_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("task_framework.cfg") ){
			log.info("Cannot load task_framework.cfg...");
			isLoadingConfig = false;
			return;
		}else if ( strCfgFileName.equals("pt_listbox.cfg") ){
			log.info("Loading pt_listbox.cfg...");
			try {
				bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(GetPTListboxDir() + "pt_listbox.cfg"), "UTF-8"));
				while ((szBuf = bufReader.readLine()) != null) {
					if (szBuf.length() > 0) {
						ParseConfiguration(szBuf);
					}
				}
				bufReader.close();
			}
			catch (Exception e) {
				// A missing listbox file is normal before the first save. It is reported only in
				// debug mode.
				if (PTUtility.getDebug()) {
					log.info("pt_listbox.cfg: Listbox configuration file does not exist yet");
				}
			}
			isLoadingConfig = false;
		    return;
		}

		log.info("Loading Custom Configuration File: " + strCfgFileName + "...");

		try {

			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + strCfgFileName), "UTF-8"));

			while ((szBuf = bufReader.readLine()) != null) {
				if ( szBuf.length() > 0 )
					MergeConfiguration( szBuf, strCfgFileName );
			}

			bufReader.close();

		}
		catch (Exception e) {
			log.info("Load Custom Configuration File Failure: " + strCfgFileName);
			log.error(e);
		}
		
		isLoadingConfig = false;

	}

	/**
	 * Merge custom configuration files.
	 */
	public synchronized void MergeLoad() {
		// Merges every file returned by GetCfgMerges. A null or empty list ends the merge at once.
		BufferedReader objBufReader = null;
		String szTemp = null;
		String szLine = null;
		
		isLoadingConfig = true;

        try {

		  log.info("Merging custom configuration files...");
		  Vector objCfgMerges = GetCfgMerges();
		  if ( objCfgMerges == null ) { 
		  	isLoadingConfig = false;
		  	return; 
		  }
		  Enumeration strCfgMerges = objCfgMerges.elements();
		  if ( !(strCfgMerges.hasMoreElements()) ) { 
		  	isLoadingConfig = false;
		  	return; 
		  }
		  while ( strCfgMerges.hasMoreElements() ) {
			szTemp = (String)strCfgMerges.nextElement();
			try {
				// A file that cannot be opened is logged and skipped, and the remaining files are
				// still merged.
				objBufReader = new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getWsconfigDir() + szTemp), "UTF-8"));
			}
			catch ( Exception e ) {
				log.info("Merge Custom Configuration File Failure: " + szTemp);
				log.error(e);
				continue;
			}
			
			log.info("Merging custom configuration file: " + szTemp + "...");

			try {
				while ( (szLine = objBufReader.readLine()) != null ) {
					if (szLine.length() > 0) {
						MergeConfiguration(szLine, szTemp);
					}
				}
		    }
			catch ( Exception e ) {
				log.info("Merge Custom Configuration File Failure: " + szTemp);
				log.error(e);
			}
			objBufReader.close();
		  }
        }
        catch ( Exception e ){
			log.info("Merge Configuration Data Error: " + e.getMessage());
        }
        
		// This sits outside the try, so the flag is cleared even after the outer catch.
		isLoadingConfig = false;
	}


	/* 
	 * Convert cfg data to delimited string using the default section selection,
	 * see CfgData2DelimitedString(String strDelimiter, ...)
	 */
	public String CfgData2DelimitedString( String strDelimiter ) {
	    try {
			// By default, user profile, attribute definition, LDAP and mirrored attribute data are
			// left out, and every other section is included.
			return CfgData2DelimitedString(strDelimiter, false, false, true, true, true, true, true, true, true, true, true, true, false, false);
	    }
	    catch ( Exception e ) {
			log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
			return "";
	    }
	}
	
	/**
	 * Convert cfg data to delimited string 
	 * overload allows the caller to decide whether or not to export other/certain cfg data
	 */
	public String CfgData2DelimitedString(
	    String strDelimiter,
	    boolean isShowUserProfileData,
	    boolean isShowAttributeDefinitionData,
	    boolean isShowProblemData,
	    boolean isShowTaskData,
	    boolean isShowObjectData,
	    boolean isShowQueryData,
	    boolean isShowRelationData,
	    boolean isShowTemplatesData,
	    boolean isShowListBoxData,
	    boolean isShowValueListBoxData,
	    boolean isShowListData,
	    boolean isShowDataListBoxData,
		boolean isShowLDAPData,
		boolean isShowMirroredAttributesData
	){
	        // Sections are written in a fixed order: user profile, LDAP, attributes, problem,
	        // task, object, query, relation, templates, listbox, value listbox, list, data
	        // listbox, then mirrored. An empty section adds nothing. Each non-empty section except
	        // the mirrored one is followed by the delimiter. Any exception discards all sections
	        // and returns "".
	        try {
				StringBuilder buf = new StringBuilder("");

				if (isShowUserProfileData) {
				    String userProfileData = CfgDataUserProfile2String(strDelimiter);
				    buf.append(userProfileData); 
				    if (userProfileData.length()>0)
						buf.append(strDelimiter);
				}
				
				if (isShowLDAPData) {
				    String ldapData = CfgDataLDAPMapping2String(strDelimiter);
				    buf.append(ldapData); 
				    if (ldapData.length()>0)
						buf.append(strDelimiter);
				}
				
				if (isShowAttributeDefinitionData) {
				    String attrSectionData = CfgDataAttribute2String(strDelimiter);
				    buf.append(attrSectionData); 
				    if (attrSectionData.length()>0)
						buf.append(strDelimiter);
				}
	
	            if (isShowProblemData) {
				    String problemData = CfgDataProblem2String(strDelimiter);
					buf.append(problemData); 
					if (problemData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowTaskData) {
				    String taskData = CfgDataTask2String(strDelimiter);
					buf.append(taskData); 
					if (taskData.length()>0)
						buf.append(strDelimiter);
	            }
	            
	            if (isShowObjectData) {
				    String objectData = CfgDataObject2String(strDelimiter);
					buf.append(objectData); 
					if (objectData.length()>0)
						buf.append(strDelimiter);
	            }
				
			      if (isShowQueryData) {
					  String queryData = CfgDataQuery2String(strDelimiter);
					  buf.append(queryData); 
					  if (queryData.length()>0)
						  buf.append(strDelimiter);
				  }
			
				    
			      if (isShowRelationData) {
					String relationData = CfgDataRelReport2String(strDelimiter);
					buf.append(relationData); 
					if (relationData.length()>0)
						buf.append(strDelimiter);
			      }
				    
			      if (isShowTemplatesData) {
					  String templateData = CfgDataTemplate2String(strDelimiter);
					  buf.append(templateData); 
					  if (templateData.length()>0)
						  buf.append(strDelimiter);
				  }
	
	            if (isShowListBoxData) {
	            	String listboxData = CfgDataListBox2String(strDelimiter);
					buf.append(listboxData); 
					if (listboxData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowValueListBoxData) {
				    String valueListboxData = CfgDataValueListBox2String(strDelimiter);
					buf.append(valueListboxData); 
					if (valueListboxData.length()>0)
						buf.append(strDelimiter);
	            }
	
	            if (isShowListData) {
				    String listData = CfgDataList2String(strDelimiter);
					buf.append(listData); 
					if (listData.length()>0)
						buf.append(strDelimiter);
	            }
	
				if (isShowDataListBoxData) {
				    String dataListboxData = CfgDataDataListBox2String(strDelimiter);
					buf.append(dataListboxData); 
					if (dataListboxData.length()>0)
						buf.append(strDelimiter);
	            }
				if(isShowMirroredAttributesData)
					buf.append(cfgDataCopyMirroredAttributes(strDelimiter)); 
	            return buf.toString();
	            
	        }
	        catch ( Exception e ) {
				log.info("ConfigFile: CfgData2DelimitedString: Export Configuration Data Error: " + e.getMessage());
				return "";
	        }
	    
	}


	/**
	 * Constructs a delimited string from attribute definition data, including
	 * labels and web types.
	 */
	public String CfgDataAttribute2String( String strDelimiter ) {
		// Writes one [CCM_ATTRIBUTE] block per defined attribute, in the map's iteration order.
		String    szAttrName            = null;
		boolean   isNewAttr        = true;
		StringBuilder buf             = new StringBuilder("");

		try {
			isNewAttr = true;
			
			/*
			 * Handle delimiter before attribute
			 */
			for (AttributeEntry objAttribute : cfgDefinedAttributes.values() ) {
				
			    szAttrName = objAttribute.getName();
	
			    // The delimiter goes before every block except the first, so there is never a
			    // trailing delimiter.
			    if(isNewAttr == false) {
				buf.append(strDelimiter);
			    }
	
			    isNewAttr = false;
			    
			    buf.append("[CCM_ATTRIBUTE]");
			    buf.append("[NAME]");
			    buf.append(szAttrName);
			    buf.append("[/NAME]");
    
			    // The ALIAS and TYPE tags are written only when they have a value. NAME is always
			    // written.
			    if(objAttribute.getAlias(null).isEmpty() == false) {
				buf.append("[ALIAS]");
				buf.append(objAttribute.getAlias(null));
				buf.append("[/ALIAS]");
			    }

			    if(objAttribute.getWebType().isEmpty() == false){
				buf.append("[TYPE]");
				buf.append(objAttribute.getWebType());
				buf.append("[/TYPE]");
			    }

			    
			    buf.append("[/CCM_ATTRIBUTE]");
			}
			return buf.toString();

		}
		catch ( Exception e ) {
		    // szAttrName holds the last attribute whose name was read. It is null if the failure
		    // came before the first attribute.
		    log.info("Invalid webtype selected for attribute: " + szAttrName);
		    log.info("ConfigFile: CfgDataAttribute2String: Export Configuration Data Error: " + e.getMessage());
	
		    return "";
		}
	}


	/**
	 * Constructs a delimited string from user profile configuration data.
	 */
	public String CfgDataUserProfile2String( String strDelimiter ) {
		// Writes one [CCM_USER_PROFILE] block per key. Hashtable order is unspecified. The
		// delimiter follows every block except the last.
		try {
			StringBuilder buf = new StringBuilder("");
			String   szTemp = null;
			
	            Enumeration objUserInfoKey = cfgDataUserProfile.keys();
	            while ( objUserInfoKey.hasMoreElements() ) {
					szTemp = (String)objUserInfoKey.nextElement();
					
					// <<< Begin user profile entry >>>
					buf.append("[CCM_USER_PROFILE]");
					
					// <<< Place strNAME >>>
					buf.append("[NAME]");
					buf.append(szTemp);
					buf.append("[/NAME]");
		    
					// <<< Place strDATATYPE >>>
					ConfigEntry objUserInfo = GetUserProfileEntry(szTemp);
					String strDataType = objUserInfo.GetDataType();
					// szTemp is reused only after the key has been written and used to look up the
					// entry.
					szTemp = PTUtility.getControlType(strDataType);
					if (szTemp.length() > 0) {
						buf.append("[TYPE]");
						buf.append(szTemp);
						buf.append("[/TYPE]");
					}
		    
					// <<< Place strBASEATTRIBUTE >>>
					szTemp = objUserInfo.GetBaseName();
					if (szTemp.length() > 0) {
						buf.append("[ATTRIBUTE]");
						buf.append(szTemp);
						buf.append("[/ATTRIBUTE]");
					}
		    
					// <<< Place blnDatabaseSpecific >>>
					szTemp = objUserInfo.GetUseDB() ? "True" : "False";
					if (szTemp.length() > 0) {
						buf.append("[DATABASE_SPECIFIC]");
						buf.append(szTemp);
						buf.append("[/DATABASE_SPECIFIC]");
					}
		    
					// <<< Place end block >>>
					buf.append("[/CCM_USER_PROFILE]");
					if (objUserInfoKey.hasMoreElements()) {
						buf.append(strDelimiter);
					}
	            }
	            return buf.toString();
	        
		}
		catch ( Exception e ) {
			log.info("ConfigFile: CfgDataUserProfile2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	
	/**
	 * Constructs a delimited string from the list of mirrored attributes.
	 */
	private String cfgDataCopyMirroredAttributes( String strDelimiter ) {
		// There is no catch here. An exception reaches the caller's catch, which discards the
		// whole export. Every tag is written even when its value is empty. The delimiter goes
		// before every block except the first.
		StringBuilder buf = new StringBuilder();
		
		// mirrored attributes
		for (MirroredAttribute ma : mirroredAttributes.values()) {
			
			if (buf.length() > 0) 
				buf.append(strDelimiter);
			
		    // <<< Begin Attribute definition >>>
		    buf.append(createBeginConfigEntry("MIRRORED_ATTRIBUTE"));
		    
		    // <<< Place attribute Name >>>
		    buf.append("[NAME]");
		    buf.append(ma.getName());
		    buf.append("[/NAME]");

		    // <<< Place base Attribute >>>
		    buf.append("[ATTRIBUTE]");
		    buf.append(ma.getAttribute());
		    buf.append("[/ATTRIBUTE]");

		    // <<< Place attribute Web Type >>>
		    buf.append("[TYPE]");
		    buf.append(ma.getType());
		    buf.append("[/TYPE]");
		    
		    // <<< Place Delimiter >>>
		    buf.append("[DELIMITER]");
		    buf.append(ma.getDelimiter());
		    buf.append("[/DELIMITER]");

		    // <<< Place Query String >>>
		    buf.append("[QRY_STRING]");
		    buf.append(ma.getQueryString());
		    buf.append("[/QRY_STRING]");
		    
		    // <<< End Attribute definition >>>
		    buf.append(createEndConfigEntry("MIRRORED_ATTRIBUTE"));
		}
		
		return buf.toString();
	}
	

	//Similar to CfgDataUserProfile2String
	public String CfgDataLDAPMapping2String( String strDelimiter ) {
		// Writes one [CCM_LDAP_MAPPING] block per key. LDAP_ATTRIBUTE and ALIAS appear only when
		// non-empty. The delimiter follows every block except the last.
		try {
			StringBuilder buf = new StringBuilder("");
			String   szTemp = null;
			
	            Enumeration objUserInfoKey = cfgDataLdapMapping.keys();
	            while ( objUserInfoKey.hasMoreElements() ) {
					szTemp = (String)objUserInfoKey.nextElement();
					
					// <<< Begin LDAP mapping entry >>>
					buf.append("[CCM_LDAP_MAPPING]");
					
					// <<< Place strNAME >>>
					buf.append("[NAME]");
					buf.append(szTemp);
					buf.append("[/NAME]");

		    
					// <<< Place LDAPATTR >>>
					ConfigEntry objUserInfo = GetLdapMappingEntry(szTemp);
					
					String strDataType = objUserInfo.GetLDAPAttr();
					szTemp = strDataType;
					
					if (szTemp.length() > 0) {
						buf.append("[LDAP_ATTRIBUTE]");
						buf.append(szTemp);
						buf.append("[/LDAP_ATTRIBUTE]");
					}
		    
					// <<< Place LDAP alias >>>
					szTemp = objUserInfo.GetLDAPAlias();
					if (szTemp.length() > 0) {
						buf.append("[ALIAS]");
						buf.append(szTemp);
						buf.append("[/ALIAS]");
					}
		    
					// <<< Place end block >>>
					buf.append("[/CCM_LDAP_MAPPING]");
					if (objUserInfoKey.hasMoreElements()) {
						buf.append(strDelimiter);
					}
	            }
	            return buf.toString();
	        
		}
		catch ( Exception e ) {
			log.info("ConfigFile: CfgDataLDAPMapping2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}	
	
}
