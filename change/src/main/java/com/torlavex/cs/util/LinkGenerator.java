package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;

/**
 * Collection of static methods that generate Synergy links.
 * 
 */
public class LinkGenerator {

    /**
     * Private constructor.  Only provide static methods.
     */
    private LinkGenerator() { }
    
    //------------------------------------------------------------------------
    // CR Related
    //------------------------------------------------------------------------
    
    /**
     * Builds the URL for showing the form on the given CR.
     * 
     * @param crNumber The CR number for which to form the URL.
     * 
     * @param role The role for the user following the link.
     * 
     * @param database The database to specify in the link.
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    public static String buildCrShowFormUrl(String crNumber, String role, String database, boolean secure) {
        // CR links never carry from_db_path, because fromDatabase is always null here.
        return buildShowFormUrl(role, "problem_number", "ProblemReportView", "frameset_form", crNumber, database, null, secure);
    }

    /**
     * Builds the URL for showing the form on the given CR without a database.
     * 
     * This method does not allow the caller to choose the database.  Instead, the token
     * does that through the user session.  So if there is no valid session then
     * this URL will be invalid.
     * 
     * @param crNumber The CR number for which to form the URL.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param role The role for the user following the link.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param token The token required for the link to work.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    public static String buildCrShowFormUrlWithToken(String crNumber, String role, String token, boolean secure) {
        // The token variant sends no database parameter. The server takes it from the session the
        // token belongs to.
        return buildShowFormUrlWithToken(role, "problem_number", "ProblemReportView", "frameset_form", crNumber, token, null, secure);
    }
    

    
    //------------------------------------------------------------------------
    // Task related
    //------------------------------------------------------------------------
    
    /**
     * Builds the URL for showing the form on the given task.
     * 
     * @param taskNumber The task number for which to form the URL.
     * 
     * @param role The role for the user following the link.
     * 
     * @param database The database to specify in the link.
     * 
     * @param fromDatabase This is the database to go to after editing the task.
     * This parameter can be {@code null}.
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    public static String buildTaskShowFormUrl(String taskNumber, String role, String database, String fromDatabase, boolean secure) {
        // fromDatabase may be null, in which case the link has no from_db_path parameter.
        return buildShowFormUrl(role, "task_number", "TaskDetailsView", "frameset_form", taskNumber, database, fromDatabase, secure);
    }

    /**
     * Builds the URL for showing the form on the given task without a database.
     * 
     * This method does not allow the caller to choose the database.  Instead, the token
     * does that through the user session.  So if there is no valid session then
     * this URL will be invalid.
     * 
     * @param taskNumber The task number for which to form the URL.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param role The role for the user following the link.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param token The token required for the link to work.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param fromDatabase This is the database to go to after editing the task.
     * This parameter can be {@code null}.
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    public static String buildTaskShowFormUrlWithToken(String taskNumber, String role, String token, String fromDatabase, boolean secure) {
        return buildShowFormUrlWithToken(role, "task_number", "TaskDetailsView", "frameset_form", taskNumber, token, fromDatabase, secure);
    }
    
    //------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------
    
    /**
     * Builds a URL for showing the form for a particular form (either a problem or a task).
     * 
     * @param role The role to use in the URL.
     * 
     * @param numberKey The key used for the task/CR number.
     * 
     * @param templateFlag The template flag, i.e. identifies the form to show.
     * 
     * @param actionFlag The action flag.
     * 
     * @param number The CR/task number.
     * 
     * @param database The database to use as context when bringing up the form.
     * 
     * @param fromDatabase This is the database to go to after editing the CR/Task.
     * This parameter can be {@code null}.
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    private static String buildShowFormUrl(String role, String numberKey, String templateFlag, String actionFlag, String number, String database, String fromDatabase, boolean secure) {
        // 50 is only the starting capacity; the builder grows for longer hosts and values.
        StringBuilder sb = new StringBuilder(50);
        sb.append(PTUtility.getPTweb(secure));
        // actionFlag is appended without escaping, so callers pass only fixed literals such as
        // "frameset_form". Every other value is escaped.
        sb.append("?ACTION_FLAG=" + actionFlag);
        sb.append("&TEMPLATE_FLAG=" + PTUtility.urlEscape(templateFlag));
        // The path goes through StringUtils.convertChar with a backslash pattern and "|", and the
        // result is then escaped. The two calls must stay in this order.
        sb.append("&database=" + PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
        // When fromDatabase is null the parameter is left out entirely, never sent as an empty
        // value.
        if (fromDatabase != null) {
            sb.append("&from_db_path=" + PTUtility.urlEscape(StringUtils.convertChar(fromDatabase, "\\\\", "|")));
        }
        sb.append("&role=" + PTUtility.urlEscape(role));
        // numberKey is a fixed parameter name chosen by the callers and is not escaped; only the
        // number is.
        sb.append("&" + numberKey + "=" + PTUtility.urlEscape(number));
        return sb.toString();
    }
    
 
    
    /**
     * Builds a URL for showing the form for a particular form (either a problem or a task)
     * without a database.
     * 
     * This method does not allow the caller to choose the database.  Instead, the token
     * does that through the user session.  So if there is no valid session then
     * this URL will be invalid.
     * 
     * @param role The role to use in the URL.
     * 
     * @param numberKey The key used for the task/CR number.
     * 
     * @param templateFlag The template flag, i.e. identifies the form to show.
     * 
     * @param actionFlag The action flag.
     * 
     * @param number The CR/task number.
     * 
     * @param token The token required for the job to complete.
     * 
     * @param fromDatabase This is the database to go to after editing the CR/Task.
     * This parameter can be {@code null}.
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL.
     */
    private static String buildShowFormUrlWithToken(String role, String numberKey, String templateFlag, String actionFlag, String number, String token, String fromDatabase, boolean secure) {
        StringBuilder sb = new StringBuilder(50);
        sb.append(PTUtility.getPTweb(secure));
        sb.append("?ACTION_FLAG=" + actionFlag);
        sb.append("&TEMPLATE_FLAG=" + PTUtility.urlEscape(templateFlag));
        // There is no database parameter here. The token alone selects it, so the link works only
        // while that session is valid.
        sb.append("&token=" + PTUtility.urlEscape(token));
        sb.append("&role=" + PTUtility.urlEscape(role));
        if (fromDatabase != null) {
            sb.append("&from_db_path=" + PTUtility.urlEscape(StringUtils.convertChar(fromDatabase, "\\\\", "|")));
        }
        sb.append("&" + numberKey + "=" + PTUtility.urlEscape(number));
        return sb.toString();
    }
    
	//------------------------------------------------------------------------
	// Issue report related
	//------------------------------------------------------------------------    


 /**
     * Builds URL for generating Issue Report in the invoking session itself using http link.
     * 
     *@param user UserInfo instance.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param configType Configuration integer value for reports.
     *<p><em>This parameter cannot be null.</em>
     * 
     * @param reportName XML report name which needs to be generated.
     *<p><em>This parameter cannot be null.</em>
     * 
     * @param reportTitle title of the report
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL for building Issue Report.
     */
	public static String buildImmediateCrReportUrl(UserInfo user, int configType, String reportName, String reportTitle, boolean secure){		
		// A null or empty title leaves out SUPP_REPORT_TITLE altogether. Otherwise the title is
		// escaped and added last.
		String reportTitleAppend = (PTUtility.isNullOrEmpty(reportTitle))? "" :
					"&SUPP_REPORT_TITLE=" + PTUtility.urlEscape(reportTitle);
        // configType is written as a decimal integer. The fixed flags, including
        // beginLongRequest=true, are literal text.
        StringBuilder sb = new StringBuilder()
                                .append(PTUtility.getPTweb(secure)).append( "?" )
								.append( "token" ).append( "=" ).append( user.getToken() ).append( "&" )
								.append( "role" ).append( "=" ).append( PTUtility.urlEscape( user.getRole() ) ).append( "&" )
								.append( "ACTION_FLAG" ).append( "=" ).append( "admin_form" ).append( "&" )
								.append( "TEMPLATE_FLAG" ).append( "=BuildingReport&beginLongRequest=true&" )
								.append( "SUPP_REPORT_CONFIG_TYPE=" ).append( configType )
								.append( "&SUPP_ACTION_FLAG=report&" )
								.append( "SUPP_CHOSEN_REPORT=" ).append( PTUtility.urlEscape(reportName )) 
								.append(reportTitleAppend);
		return sb.toString();
	}
	//------------------------------------------------------------------------
	// Transition CR
	//------------------------------------------------------------------------    

	/**
	 * Builds URL for showing the transition view of the given CR.
	 * 
	 *@param user UserInfo instance associated with this session (to get role and token)
	 * <p><em>This parameter cannot be null.</em>
	 * @param crNumber The CR number for which to form the URL.
     * @param frameTemplate which frame we need to refresh (either mainframe or messageframe)
	 * <p><em>This parameter cannot be null.</em>
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return The URL for the CR transition view.
	 */
	public static String buildCrTransitionUrl(UserInfo user, String crNumber, String frameTemplate, boolean secure){		
        // crNumber and frameTemplate come from callers and are escaped; the flag names and values
        // are literals.
        StringBuilder sb = new StringBuilder()
                                .append(PTUtility.getPTweb(secure)).append( "?" )
								.append( "token" ).append( "=" ).append( user.getToken() ).append( "&" )
								.append( "role" ).append( "=" ).append( PTUtility.urlEscape( user.getRole() ) ).append( "&" )
								.append( "ACTION_FLAG" ).append( "=" ).append( "frameset_form" ).append( "&" )
								.append( "TEMPLATE_FLAG" ).append( "=" ).append( "ProblemTransitionView" ).append( "&" )
								.append( "problem_number" ).append( "=" ).append( PTUtility.urlEscape( crNumber ) ).append( "&" )
								.append( "FRAME_TEMPLATE_FLAG" ).append( "=" ).append( PTUtility.urlEscape( frameTemplate ) );
		return sb.toString();
	}
	
	//------------------------------------------------------------------------
    // Query Builder related
    //------------------------------------------------------------------------
    
    
    /**
     * Builds URL for bringing up query builder with a specified token.
     * 
     * @param user UserInfo instance associated with this session.
     * <p><em>This parameter cannot be null.</em>
     * 
     * @param secure True if URL should link to a secure server; false otherwise.
     * 
     * @return URL.
     * 
     */
    public static String buildQueryBuilderUrl(UserInfo user, boolean secure){
        // True only on a central server whose context database equals the central CR database. It
        // is sent as "true" or "false" in SUPP_READONLY_TITLE. The single & evaluates both sides,
        // so getContextDatabase() is called even off a central server.
        boolean centralCrDb = ServiceLocator.getServerTypeService().isCentralServer() & 
        		user.getContextDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase());
        
        // Both labels are looked up through the string provider on every call and escaped before
        // they are appended.
        StringBuilder sb = new StringBuilder()
                                .append(PTUtility.getPTweb(secure)).append( "?TEMPLATE_FLAG=DialogQueriesLite&" 
                                											    + "ACTION_FLAG=frameset_form&"
                                                                                + "role=").append(PTUtility.urlEscape(user.getRole())) .append("&")
                                .append("SUPP_TITLE").append("=").append(PTUtility.urlEscape(PTUtility.getStringProvider().getResourceString("lbl00168"))).append("&") 
                                .append("SUPP_TEMPLATE_FLAG").append("=QueriesViewLite&") .append("SUPP_SCOPE_LABEL").append("=YYY")
                                .append(PTUtility.urlEscape(PTUtility.getStringProvider().getResourceString("lbl00061"))) .append("&")
                                .append("SUPP_HELP_ID").append("=1&")
                                .append("SUPP_READONLY_TITLE").append("=").append(centralCrDb) .append("&")
                                .append("token").append("=").append(user.getToken());

        return sb.toString();
    }     

    //------------------------------------------------------------------------
    // Submit a quick change request.
    //------------------------------------------------------------------------

    /**
     * Builds the URL to submit a new change request.
     * 
     * @param token The user's token
     * 
     * @param role The user's role
     * 
     * @param submitFormParams Any parameters prepared from a template to try to
     * prepulate the form.
     * 
     * @param secure whether or not to use secure web server
     * 
     * @return the URL
     */
    public static String buildCrSubmitFormUrlWithToken(String token, String role, String submitFormParams, boolean secure) {
        StringBuilder url = new StringBuilder(PTUtility.getPTweb(secure)).append("?");
        url.append("ACTION_FLAG");
        url.append("=");
        url.append("frameset_form");
        url.append("&");
        url.append("TEMPLATE_FLAG");
        url.append("=");
        url.append("DialogSubmit");
        url.append("&");
        url.append("CCM_SUBMIT_FORM");
        url.append("=");
        url.append("START_HERE");
        // submitFormParams is escaped as one string and joined to the literal prefix with no
        // separator, forming a single CCM_SUBMIT_FORM value.
        url.append("2");
        url.append(PTUtility.urlEscape(submitFormParams));
        url.append("&role=");
        url.append(PTUtility.urlEscape(role));
        url.append("&token=");
        url.append(PTUtility.urlEscape(token));
        return url.toString();
    }

    
    //------------------------------------------------------------------------
    // Attachments
    //------------------------------------------------------------------------

    /**
     * Builds URL for viewing an attachment.
     * 
     * @param token The token
     * 
     * @param cvid The cv id
     * 
     * @param user Instance containing required information.
     * 
     * @return URL.
     */
    public static String buildAttachmentLink(String token, String cvid, UserInfo user) {
        // This uses the action base from getPTaction rather than getPTweb, so the link has no
        // secure option. cvid and role go through escape16 instead of urlEscape. From user only
        // the role is read; the token comes from the token argument.
        StringBuilder url = new StringBuilder(PTUtility.getPTaction()).append("?");
        url.append("ACTION_FLAG");
        url.append("=view_attachment&cvid=");
        url.append(PTUtility.escape16(cvid));
        url.append("&role=");
        url.append(PTUtility.escape16(user.getRole()));
        url.append("&token=");
        url.append(token);
        return url.toString();
    }
    

}
