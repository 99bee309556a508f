/*
 * Struts dispatch action for the first-run directory setup, deciding whether the user goes to the
 * admin login, the TDS configuration form or the LDAP configuration form.
 * populateConnectionParameters picks the starting page and may connect using stored TDS
 * parameters. checkTDSConnection and checkLDAPConnection take connection details posted from those
 * forms and try to connect. When the attempt fails, they return to the matching configuration form
 * with the error message.
 */
package com.torlavex.cs.actions;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.ds.ldap.LDAPConnectionParameters;
import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.ldap.TDSConnectionParameters;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

public class TDSConnectionCheckAction extends DispatchAction {

	/**
	 * Forward names passed to ActionUtils.validateFoward to choose the next page.
	 */
	private final String ADMIN_LOGIN = "adminLogin";
	private final String TDS_CONFIGURE = "tdsConfigure";
	private final String LDAP_CONFIGURE = "ldapConfigure";
	private final Logger logger = Logger.getLogger(TDSConnectionCheckAction.class);
	
	/**	checkTDSConnection
	 * 	Checks for TDS information availability in the file and for validity .
	 * 
	 * All parameters from the calling method
	 * @return same as the calling method
	 */
	
	public ActionForward checkTDSConnection(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		ActionForward forwardEntity = null;
		boolean countUser = true;
	
		// A new connection is tried only when there is neither a live TDS context nor saved TDS
		// configuration; otherwise the user goes straight to the admin login.
		TDSInformation tdsInfo = TDSInformation.getInstance();
		/* User is here for the first time and no instance is present, then configure  */
		if(TDSClient.getInstance().getTdsCtx() == null && !tdsInfo.isTdsConfigured())
		{ 
			
			DynaActionForm lForm = (DynaActionForm) form;
			TDSConnectionParameters tdsInformation = new TDSConnectionParameters();
			tdsInformation.setUrl(lForm.getString("url"));
			tdsInformation.setUser(lForm.getString("user"));
			tdsInformation.setPassword(lForm.getString("password"),true); //encrypted=true
	
			try {
				// A TDSConnectionException from storing the parameters sends the user back to the
				// TDS form with its message and also skips the config-object setup below.
				TDSInformation.getInstance().setTdsInformation(tdsInformation);
				logger.info("Redirect user to admin login page as connection to RDS succeeded.");
				forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
			} catch (TDSConnectionException e) {
				ActionMessages messages = new ActionMessages();
				messages.add("exception", new ActionMessage(e.getMessage(), false));
				saveMessages(request, messages);

				forwardEntity = ActionUtils.validateFoward(TDS_CONFIGURE, mapping, request);
				countUser = false;
			}
		} else { 
			
			forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}
		
		// Runs after a successful connection and also when TDS was already set up. Any failure
		// creating the config object or the lock is only logged, and the forward chosen above is
		// returned unchanged.
		if(countUser) {
		//Initialise Config object
			try {
				LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
				ldapDynamicPrivilegesMgr.initRdsConfigObject();
				
				//initialize lock controlling init of static data
				TDSService.initializeSharedPreferenceLock();
				
			} catch (NamingException e) {
				log.warn("Could not create 'Config' object in RDS.");
			} catch (Exception e) {
				log.warn("Could not create 'Config' object in RDS.");	
			}
		}
		return forwardEntity;
	}
	
	public ActionForward checkLDAPConnection(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

	
		ActionForward forwardEntity = null;
		boolean countUser = true;
	
		TDSInformation tdsInfo = TDSInformation.getInstance();
		boolean ldapEnabled = PTUtility.getSystemData().isLdapEnabled();
		// When LDAP is already configured, the posted fields are ignored and the user goes to the
		// admin login.
		if(LdapUtil.isLDAPConfigured())
		{
			forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}else {
			DynaActionForm lForm = (DynaActionForm) form;
			LDAPConnectionParameters ldapInformation = new LDAPConnectionParameters();
			ldapInformation.setUrl(lForm.getString("url"));
			ldapInformation.setUserId(lForm.getString("user")); 
			ldapInformation.setPassword(lForm.getString("password")); 
			ldapInformation.setLoginAttribute(lForm.getString("loginAttribute"));
			ldapInformation.setSearchBase(lForm.getString("searchBase"));
			ldapInformation.setFilter(lForm.getString("filterCriteria"));
			// The subtree search is turned on only when the posted value is on, compared without
			// case.
			ldapInformation.setSearchSubtree(lForm.getString("searchSubTree").equalsIgnoreCase("on")? true:false);
			try {
				// On LdapException the message is saved for the LDAP form and the user is sent
				// back to it.
				LdapServiceProvider.testAndInitializeConnection(ldapInformation);
				logger.info("Redirect user to admin login page as connection to DS succeeded.");
				forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
			} catch (LdapException e) {
				ActionMessages messages = new ActionMessages();
				messages.add("exception", new ActionMessage(e.getMessage(), false));
				saveMessages(request, messages);

				forwardEntity = ActionUtils.validateFoward(LDAP_CONFIGURE, mapping, request);
				countUser = false;
			}
		} 
		
		return forwardEntity;
	}
	
	public ActionForward populateConnectionParameters(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {

		ActionForward forwardEntity = null;
		TDSInformation tdsInfo = TDSInformation.getInstance();
		boolean ldapEnabled = PTUtility.getSystemData().isLdapEnabled();
		
		// The checks run in this order: LDAP enabled but its config file missing, then LDAP
		// configured, then TDS not yet set up, and otherwise admin login. The first match decides
		// the page.
		if(ldapEnabled && !LdapUtil.isLdapConfigFileExists()){
			forwardEntity = ActionUtils.validateFoward(LDAP_CONFIGURE, mapping, request);
		} else if(LdapUtil.isLDAPConfigured()){
			logger.info("Redirect user to admin login page as connection to LDAP succeeded.");
			forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}	
			else if (TDSClient.getInstance().getTdsCtx() == null && !tdsInfo.isTdsConfigured()) {
					/* User is here for the first time and no instance is present, then configure  */
			forwardEntity = ActionUtils.validateFoward(TDS_CONFIGURE, mapping, request);
			// With stored TDS parameters, the form is prefilled with the URL and user but not the
			// password, and a connection is tried. Success goes to the admin login; failure keeps
			// the TDS form and adds the error message.
			if (tdsInfo.isTDSParamsAvailable()) {
				TDSConnectionParameters tdsParams = tdsInfo.getTdsConnectionParameters();
				DynaActionForm aForm = (DynaActionForm)form;
				aForm.set("url", tdsParams.getUrl());
				aForm.set("user", tdsParams.getUser());
				try {
						TDSClient.getInstance().initializeTDS(tdsInfo.getTdsConnectionParameters());
						logger.info("Redirect user to admin login page as connection to TDS succeeded.");
						forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
				} catch (TDSConnectionException e) {
						ActionMessages messages = new ActionMessages();
						messages.add("exception", new ActionMessage(e.getMessage(), false));
						saveMessages(request, messages);
				}
		 	}
		} 
		else {
			logger.info("Redirect user to admin login page as connection to TDS succeeded.");
			forwardEntity = ActionUtils.validateFoward(ADMIN_LOGIN, mapping, request);
		}
			
		return forwardEntity;
	}
}
