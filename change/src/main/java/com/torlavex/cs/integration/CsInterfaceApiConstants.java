/*
 * Declares the shared vocabulary of a request/response interface: action names and a numeric id
 * for each action, request parameter keys, element tags and an attribute name for a response tree,
 * and a few codes and error values. A class can implement the interface to use these names without
 * qualifying them. The interface holds no behaviour; every member is a compile-time constant, so a
 * change takes effect in other classes only when they are recompiled.
 */
package com.torlavex.cs.integration;

public interface CsInterfaceApiConstants {
    /**
     * Several constant names differ from their values: ACT_QUERY_CRS sends "query",
     * ACT_GET_CRS_FOR_TASKS sends "get_crs_for_task", and ACT_GET_CCM_PROPERTIES alone uses camel
     * case. When tracing a request, search by value.
     */
    public static final String ACT_GET_TOKEN = "get_token";
    public static final String ACT_GET_SHOW_URL = "get_show_url";
    public static final String ACT_GET_HOME_URL = "get_home_url";
    public static final String ACT_GET_ASSIGNED_TO_ME_QUERY = "get_assigned_to_me_query";
    public static final String ACT_AUTH_TOKEN = "authenticate_token";
    public static final String ACT_GET_ROLES = "get_roles";
    public static final String ACT_LOGIN_USER = "login_user";
    public static final String ACT_GET_CCM_PROPERTIES = "getCcmProperties";
    public static final String ACT_CAN_ASSOCIATE_TASK = "can_associate_task";
    public static final String ACT_CAN_DISASSOCIATE_TASK = "can_disassociate_task";
    public static final String ACT_ASSOCIATE_TASK = "associate_task";
    public static final String ACT_DISASSOCIATE_TASK = "disassociate_task";
    public static final String ACT_QUERY_CRS = "query";
    public static final String ACT_GET_SIMPLE_ATTRIBUTE_DEFS = "get_simple_attribute_defs";
    public static final String ACT_GET_TASKS_FOR_CR = "get_tasks_for_cr";
    public static final String ACT_GET_ATTRIBUTES = "get_attributes";
    public static final String ACT_GET_CRS_FOR_TASKS = "get_crs_for_task";
    public static final String ACT_SLEEP = "sleep";
    public static final String ACT_IS_CENTRAL = "is_central";
    public static final String ACT_GET_BULK_ATTRIBUTES = "get_bulk_attributes";

    /**
     * The twenty ids run without gaps from 0 to 19, one for each of the twenty action strings
     * above, but not in the same order: the assigned-to-me query is declared fourth as an action
     * yet has id 7. A new action needs both a string and an unused id.
     */
    public static final int ID_GET_TOKEN = 0;
    public static final int ID_GET_SHOW_URL = 1;
    public static final int ID_GET_HOME_URL = 2;
    public static final int ID_AUTH_TOKEN = 3;
    public static final int ID_GET_ROLES = 4;
    public static final int ID_LOGIN_USER = 5;
    public static final int ID_GET_CCM_PROPERTIES = 6;
    public static final int ID_GET_ASSIGNED_TO_ME_QUERY = 7;
    public static final int ID_CAN_ASSOCIATE_TASK = 8;
    public static final int ID_CAN_DISASSOCIATE_TASK = 9;
    public static final int ID_ASSOCIATE_TASK = 10;
    public static final int ID_DISASSOCIATE_TASK = 11;
    public static final int ID_QUERY_CRS = 12;
    public static final int ID_GET_SIMPLE_ATTRIBUTE_DEFS = 13;
    public static final int ID_GET_TASKS_FOR_CR = 14;
    public static final int ID_GET_ATTRIBUTES = 15;
    public static final int ID_GET_CRS_FOR_TASK = 16;
    public static final int ID_SLEEP = 17;
    public static final int ID_IS_CENTRAL = 18;
    public static final int ID_GET_BULK_ATTRIBUTES = 19;
    
    // parameter names
    public static final String PARAM_ACTION = "ACTION_FLAG";
    /**
     * The keys use mixed styles: lower-case words, ACTION_FLAG in upper case, and the single
     * letters t, q and a. A lookup must use the exact string.
     */
    public static final String PARAM_USER = "user";
    public static final String PARAM_ROLE = "role";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_DATABASE = "database";
    public static final String PARAM_PROBLEM_NO = "problem_number";
    public static final String PARAM_ROUTER_TOKEN = "router_token";
    public static final String PARAM_ID = "id";
    /**
     * The password travels under the key "generic_data", not under a key named after it.
     */
    public static final String PARAM_PASSWORD = "generic_data";
    public static final String PARAM_CRID = "cr";
    public static final String PARAM_CVID = "cvid";
    public static final String PARAM_TASK_ID = "t";
    public static final String PARAM_QUERY = "q";
    public static final String PARAM_ATTRIBUTE = "a";

    // tree tags
    public static final String TAG_CRAPI_DATA = "CRAPI_DATA";
    /**
     * Tags are upper case, and most have a singular and a plural form (TASK/TASKS,
     * CHANGE_REQUEST/CHANGE_REQUESTS, ATTRIBUTE/ATTRIBUTES) for an element and its container.
     */
    public static final String TAG_TOKEN = "TOKEN";
    public static final String TAG_SHOW_URL = "SHOW_URL";
    public static final String TAG_HOME_URL = "HOME_URL";
    public static final String TAG_ERROR = "ERROR";
    public static final String TAG_ASSIGNED_TO_ME_QUERY = "ASSIGNED_TO_ME_QUERY";
    public static final String TAG_RESULT = "RESULT";
    public static final String TAG_TASK = "TASK";
    public static final String TAG_TASKS = "TASKS";
    public static final String TAG_CHANGE_REQUEST = "CHANGE_REQUEST";
    public static final String TAG_CHANGE_REQUESTS = "CHANGE_REQUESTS";
    public static final String TAG_CRID = "CRID";
    public static final String TAG_CVID = "CVID";
    public static final String TAG_ATTRIBUTES = "ATTRIBUTES";
    public static final String TAG_ATTRIBUTE = "ATTRIBUTE";
    public static final String TAG_NAME = "NAME";
    /**
     * Only three value tags are declared, for booleans, dates and strings. No integer or time tag
     * exists here.
     */
    public static final String TAG_BOOLEAN_VALUE = "BOOLEAN_VALUE";
    public static final String TAG_DATE_VALUE = "DATE_VALUE";
    public static final String TAG_STRING_VALUE = "STRING_VALUE";
    public static final String TAG_ATTRIBUTE_DEF = "ATTRIBUTE_DEF";
    public static final String TAG_ALIAS = "ALIAS";
    public static final String TAG_AUTHENTICATE_TOKEN = "AUTHENTICATE_TOKEN";
    public static final String TAG_ROLES = "ROLES";
    public static final String TAG_LOGIN_USER = "LOGIN_USER";
    public static final String TAG_ROUTER_PORT = "ROUTER_PORT";
    public static final String TAG_CCM_HOME = "CCM_HOME";
    public static final String TAG_RELEASE = "RELEASE";

    // attributes in tags above
    public static final String ATTR_TYPE = "TYPE";

    // other constants
    public static final String VAL_GENERIC = "generic";

    // error codes
    public static final String VAL_INVALID_TOKEN = "invalid_token";
    /**
     * These two error values lack the VAL_ prefix that VAL_INVALID_TOKEN has, but like it they are
     * lower-case codes.
     */
    public static final String LICENSE_ERROR = "license_error";
    public static final String LOGIN_ERROR = "login_error";
}
