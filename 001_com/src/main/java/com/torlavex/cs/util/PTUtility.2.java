package com.torlavex.cs.util;

/**
 * Holds the action name strings and numeric ids as public static fields. Each final field set from
 * a literal is a compile-time constant, so Java copies its value into every class that reads it. A
 * changed value reaches those classes only after they are recompiled too.
 */
public class PTUtility
{
	

	
	/**
	 * The act_ fields are action names, and the string value is what readers receive, not the
	 * field name. Renaming a field keeps its value; editing a value changes the string every
	 * reader gets.
	 */
	public static final String act_LB_PROCESS_SAVE                        = "save_listbox_configuration";
	public static final String act_UpdateTransServerConfig				  = "update_trans_server_config";
	public static final String act_SetServerStatus                        = "set_server_status";
	public static final String act_SwitchDatabase                         = "switch_database";
	public static final String act_PreLogin                               = "pre_login";
		
	//perform actions
	public static final String act_ModifyProblem          	              = "modify_problem";
	public static final String act_ModifyProblemAsync					  = "modify_problem_async";
	public static final String act_ModifyProblemAttach				      = "modify_problem_new_attachment";
	public static final String act_DeleteAttachment        			      = "delete_attachment";
	
	public static final String act_ModifyTask             			      = "modify_task";
	public static final String act_TransitionProblem          		      = "transition_problem";
	public static final String act_TransitionProblemAttach        	      = "transition_problem_new_attachment";
	public static final String act_TransitionTask             			  = "transition_task";	
	public static final String act_Auto_AssignProblem             		  = "auto_assign_problem";	
	public static final String act_Auto_AssignProblemAssoc                = "auto_assign_problem_and_associate_with_problem";
	public static final String act_Auto_AssignTask             	          = "auto_assign_task";
	public static final String act_SubmitProblem           			      = "submit_problem";
	public static final String act_SubmitProblemAssoc                     = "submit_problem_and_associate_with_problem";
	public static final String act_SubmitProblemAttach					  = "submit_problem_and_attachment";
	public static final String act_SubmitProblemAssocAttach               = "submit_problem_and_associate_with_problem_and_attachment";
	public static final String act_Auto_AssignProblemAttach               = "auto_assign_problem_and_attachment";
	public static final String act_Auto_AssignProblemAssocAttach          = "auto_assign_problem_and_associate_with_problem_and_attachment";
	public static final String act_ViewAttachment             			  = "view_attachment";
	public static final String act_ViewObjectSource						  = "view_object_source";
	public static final String act_SubmitTask              				  = "submit_task";
	public static final String act_SubmitTaskAssoc                        = "submit_task_and_associate_with_problem";	
	public static final String act_SubmitRegisteredTask                   = "submit_registered_task";
	public static final String act_Query                       			  = "query";	
	public static final String act_Report	                	          = "report";
	public static final String act_Incremental_Query                      = "incremental_query";	
	public static final String act_Incremental_Report                     = "incremental_report";
	/**
	 * This value starts with "increment_", not "incremental_" like the two values above, and it
	 * carries "sub_cv". Match it exactly as written, not by the field name.
	 */
	public static final String act_Incremental_Sub_Report                 = "increment_sub_cv_report";
	
	public static final String act_ImmediateReport                        = "immediate_report"; 
	public static final String act_DataReport                             = "data_report";

	public static final String act_LoadConfig             			      = "loadconfig";
	/**
	 * This value is camel case, as are the values of actSetEmailConfig, act_ViewUserXMLFile and
	 * actUpdateHelpUrl, while most others are lower case with underscores. String.equals and a
	 * switch on a String are case-sensitive, so the casing is part of the value.
	 */
	public static final String act_InstallDefaultHomePages                = "installDefaultHomePages";
	public static final String act_SectionLoadConfig             		  = "section_loadconfig";
	public static final String act_AutoGenTransitionTemplates   	      = "auto_gen_transition_templates";
	public static final String act_ProcessEmail                           = "process_email_submissions";
	public static final String act_ToggleDebug                            = "toggledebug";
	public static final String act_ViewLog                                = "viewlog";
	public static final String act_ViewServerStatus                       = "view_server_status";
	public static final String act_ViewLogFile                            = "viewlogfile";
	public static final String act_ClearLog                               = "clearlog";
	public static final String act_UpdateUserProfile			          = "update_user_profile";
	public static final String act_UpdateUserProfileXML			          = "update_user_profile_xml";
	public static final String act_ProblemReport                          = "problemreport";
	public static final String act_TaskReport                             = "taskreport";
	public static final String act_ObjectReport                           = "objectreport";
	public static final String act_ReportCompletionCheck                  = "report_completion_check";
    public static final String act_BulkModifyCompletionCheck              = "bulk_modify_completion_check";
	public static final String act_pt_cancel              				  = "pt_cancel";
	public static final String act_User_Validation                        = "user_validation";
	public static final String act_SetSysInfo                             = "set_system_info";
	public static final String act_SetSysDate                             = "set_system_date";
	public static final String act_SetUsernameFormat                      = "set_username_format";	
	public static final String act_SetJavaApplet                          = "set_java_applet";
	public static final String act_GenerateElectronicSignature			  = "generate_electronic_signature";
    public static final String act_SaveAcl		                          = "save_acl";
    public static final String act_EnableAcl	                          = "enable_acl";

	public static final String act_SetAllUsersThreshold					  = "set_all_users_threshold";

	public static final String act_DownloadAuditLogFile                   = "downloadauditlogfile";
	public static final String act_ViewAuditLog                           = "viewauditlog";
	public static final String actSetEmailConfig                          = "setEmailConfig";
	public static final String act_ViewUserXMLFile						  = "viewUserXMLFile";
	public static final String actUpdateHelpUrl							  = "updateHelpUrl";
	
	// PROBLEM_PROBLEM, PROBLEM_TASK, PROBLEM_OBJECT
	public static final String act_problem_problem                        = "problem_problem";	
	public static final String act_problem_task                           = "problem_task";	
	public static final String act_problem_object                         = "problem_object";	
	
	// Task_PROBLEM, Task_TASK, Task_OBJECT  ( TASK_TASK==Subtask).
	public static final String act_task_problem                         = "task_problem";	
	public static final String act_task_task                            = "task_task";	
	public static final String act_task_object                          = "task_object";	
		
	// OBJECT_PROBLEM, OBJECT_Task, OBJECT_OBJECT
	public static final String act_object_problem                         = "object_problem";
	public static final String act_object_task                            = "object_task";
	public static final String act_object_object                          = "object_object";		
	// Free Query.
	public static final String act_Search                                 = "search";
	public static final String act_search_string                          = "search_string";
	public static final String act_search_Object_Type                     = "search_object_type";		
	public static final String act_search_dbs                             = "search_dbs";
	
	//user saved reports 
	public static final String act_DeleteUserSavedReport                  = "delete_user_saved_report";	
	public static final String act_SaveUserSavedReport                    = "save_user_saved_report";
	
	public static final String act_EnableIndexing                         = "enable_indexing";
	public static final String act_DisableIndexing                        = "disable_indexing";
	public static final String act_CreateIndex                            = "create_index";
	public static final String act_UpdateIndex                            = "update_index";
	
	//act shortcut
	public static final String act_Report_Form                            = "report_form";
	public static final String act_Query_Form                             = "query_form";		
	public static final String act_Problem_Show_Form                      = "problem_show_form";
	public static final String act_Problem_Attr_Show_Form                 = "problem_attr_show_form";
	public static final String act_Problem_Submit_Form                    = "problem_submit_form";	
	public static final String act_Task_Show_Form                         = "task_show_form";
	public static final String act_Task_Attr_Show_Form                    = "task_attr_show_form";
	public static final String act_Task_Submit_Form                       = "task_submit_form";	
	public static final String act_Object_Show_Form                       = "object_show_form";
	public static final String act_Object_Attr_Show_Form                  = "object_attr_show_form";
	
	public static final String act_Login                                  = "login";
	public static final String act_App_Login                              = "app_login";	
	public static final String act_SwitchUser                             = "switch_user";	
	
	public static final String act_BulkModifyForm = "bulk_modify_form";
    public static final String act_DependentListBoxForm = "dependent_listbox_form";
    public static final String act_PromptingQueryForm = "prompting_query_form";
	
	// shortcut for tokenless access.
    public static final String Remote_Form                        = "tokenless_form";
	public static final String Remote_Frameset_Form               = "tokenless_frameset_form";	
	public static final String Remote_SubmitProblem               = "tokenless_submit_problem";
	/**
	 * This and SAVE_REPORT sit under the tokenless comment, but their values have no "tokenless_"
	 * prefix like the three above.
	 */
	public static final String EMPTY_RESULTS_TEMPLATE             = "empty_results_template";
    public static final String SAVE_REPORT 		       	  	      = "save_report";
	
	// Admin Applet Form.
	public static final String act_Admin_Form                             = "admin_form";
	public static final String act_Buffered_Admin_Form          	      = "buffered_admin_form";
	
	// System Component Form.
	public static final String act_Frameset_Form                          = "frameset_form";
	public static final String act_ButtonBar_Form                         = "buttonbar_form";
	public static final String act_Main_ButtonBar_Form                    = "main_buttonbar_form";
	public static final String act_Status_Form                            = "status_form";
	public static final String act_WorkSpace_Form                         = "workspace_form";
	public static final String act_Exit_Form                              = "exit_form";
	public static final String ACT_ACL_Form                               = "acl_form";
	public static final String ACT_PLACEHOLDER_FORM                       = "placeholder_form";
		
	/**
	 * These are not final, so they are not compile-time constants and are not copied into other
	 * classes. Any code can reassign them, and a reader sees whatever value was stored last. They
	 * start as the empty string.
	 */
	public static String BIT32_LIBRARY_FILE = "";
	public static String BIT64_LIBRARY_FILE = "";
	
	/**
	 * A plain name with no separators. Code that joins it into a path supplies any separator
	 * itself.
	 */
	public static final String ETC               = "etc";
	
	/**
	 * The paired string act_OFFLINE_DATABASES is upper case, unlike most action values. The int id
	 * and the string are separate constants, and nothing here ties one to the other.
	 */
	public static final int    id_OFFLINE_DATABASES                       = 350;
	public static final String act_OFFLINE_DATABASES                      = "OFFLINE_DATABASES";	
	
	/**
	 * The int ids are compile-time constants, so they can be used as case labels in a switch. Java
	 * rejects two labels with the same value in one switch, so a new id should differ from the
	 * others it will be switched with.
	 */
	public static final int    id_ADMIN_WINDOW_OPTIONS                    = 279;
	public static final int    id_USER_WINDOW_OPTIONS                     = 280;
	public static final int    id_REPORT_WINDOW_OPTIONS                   = 281;
	public static final int    id_UTILITY_WINDOW_OPTIONS                  = 282;
	public static final int    id_UTILITY_SMALL_WINDOW_OPTIONS            = 283;
	public static final int    id_CONTENT_TYPE_CHARSET                    = 289;
	public static final int    id_FILE_DOWNLOAD_WINDOW_OPTIONS            = 296;
	public static final int    id_SUPPORT_TASKS                           = 262;
	public static final int    id_USER_SCOPE_OPTIONS                      = 266;
	public static final int    id_USER_SCOPE_ALL_VALUE                    = 291;
	public static final int    id_USER_SCOPE_OTHER_VALUE                  = 292;

	/**
	 * Declaration order runs opposite to numeric order here, from 261 down to 257. Do not infer a
	 * value from its position among the fields.
	 */
	public static final int    id_SHOW_DATE_FORMAT                        = 261;
	public static final int    id_REPORT_DATE_FORMAT                      = 260;
	public static final int    id_QUERY_DATE_FORMAT                       = 259;
	public static final int    id_SUBMIT_DATE_FORMAT                      = 258;
	public static final int    id_CURRENT_DATE_FORMAT                     = 257;
	public static final int    id_CCM_RELATION_ATTRIBUTES                 = 247;
    public static final int    id_DeleteCR                                = 254;
    public static final int    id_DeleteTask                              = 255;

	public static final int    id_TRANSITION_LINK                         = 139;
	public static final int    id_CR_PROCESS_INFO                         = 162;

	/**
	 * -1 is below every other id in this class, since all others are positive. It therefore never
	 * equals any of them.
	 */
	public static final int    id_Invalid                                 = -1;
	
	public static final int    id_GEN_TEMPLATE_NAME                       = 141;
	public static final int    id_GEN_QUERY_NAME                          = 183;
	public static final int    id_GEN_FILE_NAME                           = 142;
    public static final int    id_GEN_HELP_URL                            = 360;
	public static final int    id_GEN_AUTO_USER_PROFILE                   = 274;
    public static final int    id_GEN_USER_PROFILE                        = 170;
	public static final int    id_GEN_TRANSITION_LABEL                    = 158;		
	public static final int    id_GEN_SUBMIT_LABEL                        = 167;
	public static final int    id_GEN_MODIFY_LABEL                        = 168;	
	public static final int    id_GEN_SECURITY_DATA                       = 143;
	public static final int    id_GEN_ONLOAD_DATA                         = 144;	
	public static final int    id_GEN_SUBMIT_FUNCTION                     = 145;
	public static final int    id_GEN_MODIFY_FUNCTION                     = 169;
	public static final int    id_GEN_QUERY_FUNCTION                      = 181;
	public static final int    id_GEN_QUERY_ATTRIBUTE_NAME_ARRAY          = 314;	
	public static final int    id_GEN_USER_PREF_FUNCTION                  = 271;
	public static final int    id_GEN_QUERY_FORM                          = 182;
	public static final int    id_GEN_USER_PREF_FORM                      = 268;
	public static final int    id_GEN_MODIFY_CHECK                        = 179;
	public static final int    id_GEN_TRANSITION_FUNCTION                 = 165;
	public static final int    id_GEN_AUTO_INIT_FUNCTION                  = 275;	
	public static final int    id_GEN_INIT_FUNCTION                       = 164;
	public static final int    id_GEN_USER_PREF_INIT_FUNCTION             = 269;
	public static final int    id_GEN_CCM_USER_PROFILE                    = 270;	
	public static final int    id_GEN_VISIBLE_FORM                        = 146;
	public static final int    id_GEN_CCM_USER_UPDATE_FUNCTION            = 278;
	public static final int    id_GEN_SUBMIT_FORM                         = 147;
	public static final int    id_GEN_ATTACHMENT_SUBMIT_FORM              = 166;
	public static final int    id_GEN_FROM_STATE                          = 159;
	public static final int    id_GEN_TO_STATE                            = 160;	
	public static final int    id_GEN_COPY_RELATION                       = 200;
	public static final int    id_GEN_HDR_BGCOLOR                         = 264;
	public static final int    id_GEN_HDR_TXTCOLOR                        = 265;
	public static final int    id_GEN_USER_PREF_UPDATE_FUNCTION           = 350;
		
	public static final int    id_ALERT                                   = 1;
	public static final int    id_ACTION_STATUS                           = 134;
	public static final int    id_DEBUG                                   = 83;
	public static final int    id_MESSAGE                                 = 2;
	public static final int    id_RELOAD                                  = 3;
	public static final int    id_ONLOAD_DATA                             = 4;
	public static final int    id_SECURITY_DATA                           = 5;	
	public static final int    id_DEP_LISTS                               = 32;
	public static final int    id_DEP_FUNCTION                            = 33;
	public static final int    id_CCM_ROLE_ASSIGNMENTS                    = 151;
	public static final int    id_TRANSITION_USER_LIST                    = 277;
	public static final int    id_LDAP_URL                                = 267;
	public static final int    id_TDS_WITH_DOORS                          = 319;


	public static final int    id_USER_NAME_FORMAT                        = 312;
	public static final int    id_DEFAULT_DATABASE                        = 243;
	public static final int    id_CENTRAL_CR_DATABASE                     = 346;
	public static final int    id_CCM_ROLE_LIST                           = 180;
	public static final int    id_CCM_USER_ROLE_LIST                      = 305;

	public static final int    id_AVAILABLE_CR_PROCESSES                  = 152;
	public static final int    id_AVAILABLE_CS_REPORTS                    = 252;	
	public static final int    id_AVAILABLE_USER_FILES                    = 214;	
	public static final int    id_SERVLET_PATH                            = 209;
	public static final int    id_ETC_DIRECTORY_FILES                     = 185;
	public static final int    id_CR_PROCESS_PATH                         = 153;
	public static final int    id_CS_REPORT_PATH                          = 251;
	public static final int    id_WSCONFIG_PATH                           = 230;
	public static final int    id_CR_BASE_TEMPLATES                       = 184;
	
	public static final int    id_CR_PROCESS_DATA                         = 154;
	public static final int    id_CR_PROCESS_SAVE                         = 155;
	public static final int    id_CS_REPORT_SAVE                          = 248;
	public static final int    id_CS_REPORT_SAVEAS                        = 253;	
	public static final int    id_LB_PROCESS_SAVE                         = 156;
	public static final int    id_ATTRIBUTE_DATA                          = 171;
	public static final int    id_SYSTEM_ROLES                            = 202;
	public static final int    id_DATABASE_DATA                           = 228;
	public static final int    id_DCM_DELIMETER                           = 233; 
	public static final int    id_LOAD_CVID_LIST                          = 234;
	public static final int    id_USER_SAVED_REPORTS                      = 219;
	public static final int    id_USER_REPORT_EXPIRATION_DATE             = 218;
	public static final int    id_USER_PROFILE_VALUE                      = 232;
	public static final int    id_SERVER_CONFIG_DATA                      = 210;
	public static final int    id_SERVER_PROPERTY                         = 211;	
	public static final int    id_SEARCH_INDEX_TIMER                      = 213;
	public static final int    id_SEARCH_INDEX_ENABLED                    = 222;
	public static final int    id_SEARCH_INDEX_DISABLED                   = 223;	
	public static final int    id_DATABASE_ALIAS                          = 229;
	public static final int    id_CCM_WINDOW_LABEL                        = 231;
	public static final int    id_LISTBOX_DEFAULT_VALUE                   = 240;
	public static final int    id_CS_REPORT_DATA                          = 245;
	public static final int    id_CS_REPORT_NEW                           = 246;
	public static final int    id_BUILD_NUMBER                            = 294;
	public static final int    id_MIME_TYPE                               = 297;	
	public static final int    id_SESSION_INFORMATION                     = 299;
	public static final int    id_IS_DEBUG                                = 300;
	public static final int    id_GET_LAST_LOG_LINES                      = 301;

	public static final int    id_RELEASE                                 = 302;
	public static final int    id_CCM_CALLBACK                            = 303;	
	public static final int    id_CM_REPORTING_DEPENDENCIES               = 304;
	public static final int    id_LIFECYCLE_INTEGRATION_STATUS            = 308;
	
	public static final int    id_DATABASE_INTEGRATION_ENABLED            = 316;
	public static final int    id_LDAP_UNIQUE_ID                          = 317;
	public static final int    id_LDAP_SEARCHBASE                         = 318;
	public static final int    id_LDAP_GROUPSEARCHBASE                    = 325;
	public static final int    id_BulkModifyForm                          = 321;
	public static final int    id_PromptingQueryForm                      = 322;
	public static final int    id_DependentListboxForm                    = 330;
	public static final int    id_TOGGLE_FILTER_ENABLED                   = 331;
	public static final int    id_AUDIT_ENABLED                           = 338;
	public static final int    id_FORMAT_AUDIT_DATE                       = 340;
	public static final int    id_FORMAT_AUDIT_DETAIL                     = 341;
    public static final int    id_CAN_CREATE_TASKS                        = 349;
    public static final int    id_RESYNC_ALL                              = 347;
    public static final int    id_SAVE_ATTRIBUTES_AND_RESYNC              = 348;
	public static final int    id_DEFAULT_HOME_PAGES_INSTALL_ENABLED      = 351;
	public static final int    id_IS_PROJECT_EDITOR_OR_ADMIN              = 367;
	
	/**
	 * The type ids are not contiguous: 6, 7, 11, 71, 12, 122 and so on. Read each value from its
	 * own field, not from its neighbour.
	 */
	public static final int    id_STRING                                  = 6;
	public static final int    id_TOGGLE                                  = 7;
	public static final int    id_LISTBOX                                 = 11;
    public static final int    id_VALUELISTBOX                            = 71;
	public static final int    id_TEXT                                    = 12;
	public static final int    id_DATE                                    = 122;
	public static final int    id_READONLY                                = 157;
	public static final int    id_HIDDEN                                  = 201;
	public static final int    id_USER                                    = 172;
	public static final int    id_NUMBER                                  = 173;	
	public static final int    id_RELATION                                = 199;
	public static final int    id_E_SIGNATURE                             = 285;
	public static final int    id_SUBSCRIPTION                            = 296;
	public static final int    id_CCMLOG                                  = 306;
	public static final int    id_ANNOTATED_TEXT                          = 336;
	public static final int    id_EXTENDED_TEXT                           = 352;
	public static final int    id_PAGE_NAVIGATE                           = 355;
	public static final int    id_START_SEC                               = 356;
	public static final int    id_END_SEC                                 = 357;
	public static final int    id_VISUAL_STATUS                           = 358;
	public static final int    id_PROGRESS_BAR                            = 359;
    public static final int    id_OSLC_LINK                               = 361;
	
	/**
	 * 8, 9 and 10 fill the gap between id_TOGGLE (7) and id_LISTBOX (11), so every value from 6 to
	 * 12 is taken. id_TEXT is 12.
	 */
	public static final int    id_RADIO                                   = 8;
	public static final int    id_BUTTON                                  = 9;
	public static final int    id_DATALISTBOX                             = 10;	
	
	public static final int    id_CFG                                     = 123;
	public static final int    id_ALLLISTBOX                              = 150;
	
	public static final int    id_REPORT                                  = 13;
	public static final int    id_REL_REPORT                              = 105;
	public static final int    id_TEMPLATE                                = 14;
	public static final int    id_LIST                                    = 15;
	public static final int    id_QUERY                                   = 16;
	public static final int    id_PROBLEM                                 = 17;
	public static final int    id_TASK                                    = 18;
	public static final int    id_OBJECT                                  = 19;
	public static final int    id_SYSTEM                                  = 20;
	public static final int    id_ATTRIBUTE                               = 21;
	public static final int    id_USER_PROFILE                            = 56;
	public static final int    id_USER_PROFILE_READONLY                   = 276;
	public static final int    id_USER_READ_SECURITY_VALUE                = 362;
	public static final int    id_LDAP_MAPPING                            = 273;
	public static final int    id_PT_SYSTEM                               = 90;
	public static final int    id_PT_CANCEL                               = 161;
	public static final int    id_GenerateElectronicSignature             = 288;
	public static final int    id_RESOURCE_STRING                         = 290;
	public static final int    id_TEMPLATE_INFO                           = 178;
	
	/**
	 * With id_USER_SAVED_REPORTS at 219, these two and the search index ids (222 to 227) take 219
	 * to 227 without gaps. id_DATABASE_DATA (228) and id_DATABASE_ALIAS (229) follow.
	 */
	public static final int    id_SaveUserSavedReport                     = 220;
	public static final int    id_DeleteUserSavedReport                   = 221;
	public static final int    id_CreateIndex                             = 224;
	public static final int    id_UpdateIndex                             = 225;
	public static final int    id_EnableIndexing                          = 226;
	public static final int    id_DisableIndexing                         = 227;
	
	public static final int    id_SupplementalData                        = 244;
	public static final int    id_GET_REPORT_DATA                         = 136;
	public static final int    id_INLINE_IMMEDIATE_REPORT                 = 235;
	
	
	/**
	 * The report ids fall in several separate ranges: 22 to 30, 73 and 74, 91 to 97, 108 to 117,
	 * 120 and 121, 174 to 177, 186 to 197 and a few single values. A new report id cannot be
	 * placed by counting from its neighbours.
	 */
	public static final int    id_REPORT_HEADER                           = 22;
	public static final int	   id_REPORT_ATTRS                            = 23;
	/**
	 * At 368 this is the highest id in the class, one above id_IS_PROJECT_EDITOR_OR_ADMIN (367). A
	 * new value above 368 equals no id declared here.
	 */
	public static final int    id_TABLE_TAG                                = 368;
	public static final int	   id_REPORT_LABELS                           = 176;
	public static final int	   id_REPORT_IMAGE                            = 24;
	public static final int    id_REPORT_ALLOW_MODIFY                     = 25;
	public static final int    id_REPORT_CHECKBOX                         = 239;
	public static final int    id_REPORT_CHART                            = 26;
	public static final int    id_REPORT_GROUP_CHART                      = 27;
	public static final int    id_REPORT_DUAL_ATTR_CHART                  = 249;
	public static final int    id_REPORT_GROUP_DUAL_ATTR_CHART            = 250;
	public static final int    id_REPORT_COUNT                            = 28;
	public static final int    id_REPORT_GROUP_COUNT                      = 29;
	public static final int    id_REPORT_GROUP_BY                         = 30;
	public static final int    id_REPORT_DETAILS                          = 108;
	public static final int    id_REPORT_ATTR_ALIAS                       = 135;
	public static final int    id_REPORT_QUERYNAME                        = 73;
	public static final int    id_REPORT_QUERYSTRING                      = 74;
	public static final int    id_REPORT_REPORTNAME                       = 94;
	public static final int    id_REPORT_AUTO_GENERATE                    = 91;
	public static final int    id_REPORT_AUTO_GENERATE_LABELS             = 177;	
	public static final int    id_REPORT_AUTO_ATTR_NAME                   = 92;
	public static final int    id_REPORT_SPAN_ATTR_NAME                   = 175;	
	public static final int    id_REPORT_AUTO_ATTR_VALUE                  = 93;
	public static final int    id_REPORT_SPAN_ATTR_VALUE                  = 174;	
	public static final int    id_REPORT_FOOTER                           = 97;
	public static final int    id_REPORT_TITLE                            = 120;
	public static final int    id_REPORT_DATE                             = 121;
	public static final int    id_REPORT_LOG                              = 163;
	public static final int    id_REPORT_SIZE                             = 298;
	public static final int    id_REPORT_SUM                              = 187;
	public static final int    id_REPORT_ATTR_VALUE_COUNT                 = 188;
	public static final int    id_REPORT_AVG                              = 189;
	public static final int    id_REPORT_MAX                              = 190;
	public static final int    id_REPORT_MIN                              = 191;
	public static final int    id_REPORT_DIFF                             = 192;
	/**
	 * The subtotal and difference ids come in two sets. The earlier set uses 109 to 117: SUB_SUM
	 * 109, SUB_AVG 110, SUB_MAX 111, SUB_MIN 112, SUB_COUNT 113, then DIFF_SUM to DIFF_MIN at 114
	 * to 117. The later set is SUB_ATTR_VALUE_COUNT 186, SUB_GROUP_COUNT 193 and SUB_DIFF_SUM to
	 * SUB_DIFF_MIN at 194 to 197.
	 */
	public static final int    id_REPORT_SUB_SUM                          = 109;
	public static final int    id_REPORT_SUB_ATTR_VALUE_COUNT             = 186;	
	public static final int    id_REPORT_SUB_AVG                          = 110;
	public static final int    id_REPORT_SUB_MAX                          = 111;
	public static final int    id_REPORT_SUB_MIN                          = 112;
	public static final int    id_REPORT_SUB_COUNT                        = 113;
	public static final int    id_REPORT_SUB_GROUP_COUNT                  = 193;
	/**
	 * In each of the four-id groups, the order is SUM, AVG, MAX, MIN, one apart. For example,
	 * DIFF_SUM 114 plus 3 gives DIFF_MIN 117.
	 */
	public static final int    id_REPORT_DIFF_SUM                         = 114;
	public static final int    id_REPORT_DIFF_AVG                         = 115;
	public static final int    id_REPORT_DIFF_MAX                         = 116;
	public static final int    id_REPORT_DIFF_MIN                         = 117;
	public static final int    id_REPORT_SUB_DIFF_SUM                     = 194;
	public static final int    id_REPORT_SUB_DIFF_AVG                     = 195;
	public static final int    id_REPORT_SUB_DIFF_MAX                     = 196;
	public static final int    id_REPORT_SUB_DIFF_MIN                     = 197;
	public static final int    id_REPORT_PROGRESS_INFO                    = 364;

	public static final int id_SetUserData                                = 31;
	public static final int id_UpdateTransServerConfig = 212;
	public static final int id_SetUserScope                               = 267;
	
	public static final int id_AVAILABLE_TRIGGERS                         = 286;
    /**
     * Three groups of three with a step of one: Report 124 to 126, Query 127 to 129, Listbox 130
     * to 132. Within each group the order is Add, Del, Upd. So the Del id of a group is its Add id
     * plus 1, as with 127 for AddUserQuery and 128 for DelUserQuery.
     */
    public static final int id_AddUserReport                              = 124;
	public static final int id_DelUserReport                              = 125;
	public static final int id_UpdUserReport                              = 126;
	public static final int id_AddUserQuery                               = 127;
	public static final int id_DelUserQuery                               = 128;
	public static final int id_UpdUserQuery                               = 129;
	public static final int id_AddUserListbox                             = 130;
	public static final int id_DelUserListbox                             = 131;
	public static final int id_UpdUserListbox                             = 132;
	/**
	 * This int is independent of the string act_ModifyProblem, "modify_problem". Changing either
	 * one leaves the other as it is.
	 */
	public static final int id_ModifyProblem                              = 34;
	
}
