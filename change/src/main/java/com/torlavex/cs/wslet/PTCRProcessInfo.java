/*
 * Generates HTML link fragments and JavaScript variable declarations that describe a change
 * request's process: the valid next transitions, the Submit_States list from VALID_CREATES data,
 * the lifecycle state graph, the current lifecycle and the admin flag. doRun picks one of two
 * modes from local parameters. It reads user, role and token from global parameters and reports
 * problems through the shared PTError stored under PT_ERROR. Each query fetches through
 * ChangeApi.ccmGetCRProcessInfo into a FormData, caches that form as a global parameter under the
 * query name, and reuses it on later calls. The form is then flattened by DbUtils.getCRProcessData
 * into a pipe-delimited string, which the private builders turn into output. Transition data is
 * fetched only after shouldFetchTransitionLinks checks group write security.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.TransitionObject;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Each run returns a string for the caller to place in its output, or null after recording an
 * error; all request input comes from the Wslet local and global parameters rather than from
 * method arguments.
 */
public class PTCRProcessInfo extends Wslet{

    final static Logger log = Logger.getLogger(PTCRProcessInfo.class);

    /**
     * Placeholder text that createTransitionLink replaces, inside the USE_TRANSITION_FUNCTION
     * template, with the quoted transition name.
     */
    private static final String TRANSITION_TEMPLATE = "TRANSITION_TEMPLATE";
    /**
     * Placeholder replaced in the same template with the quoted target frame name.
     */
    private static final String TRANSITION_TARGET_FRAME = "TRANSITION_TARGET_FRAME";
    /**
     * Local parameter name holding the JavaScript call template for transition links; the
     * CVID-list branch of createTransitionLink dereferences it directly, so it is required there,
     * while with only a problem number it is optional.
     */
    private static final String USE_TRANSITION_FUNCTION = "USE_TRANSITION_FUNCTION";
    /**
     * Local parameter name whose presence alone, whatever its value, sets the third argument of
     * DbUtils.getCRProcessData when transition links are built.
     */
    private static final String ALL_TRANSITIONS = "ALL_TRANSITIONS";
    /**
     * Local parameter name whose value is a resource key; getTransitionLinkPage resolves it
     * through the system resource strings to get the admin link label, and it takes precedence
     * over the ADMIN_ROLE parameter.
     */
    private static final String ADMIN_ROLE_RESOURCE="ADMIN_ROLE_RESOURCE";

    @Override
    protected String doRun(){

        String  result    = "";
        String  token     = null;
        String  user      = null;
        String  role      = null;
        String  ccm_query = null;

        // Without the shared PTError there is nowhere to report failures, so the method returns
        // null silently; an error that is already fatal also stops all work before any parameter
        // is read.
        PTError error = (PTError) this.getGlobalParam("PT_ERROR");

        if(error == null) {
            return null;
        } else if (error.isFatalError()) {
            return null;
        }

        switch(this.getControlType()){

            // Transition mode needs user, role and token, plus a problem number or a CVID list;
            // each missing value sets its own general error message and returns null before any
            // API call.
            case PTUtility.id_TRANSITION_LINK: // Build valid next state transitions

                try {
                    if((user = (String) this.getGlobalParam("user")) == null) {
                        error.setGeneralError("Invalid User Identifier");
                        return null;
                    }

                    if ((role = (String) this.getGlobalParam("role")) == null) {
                        error.setGeneralError("Invalid Role Identifier");
                        return null;
                    }

                    if ((token = (String) this.getGlobalParam("token")) == null) {
                        error.setGeneralError("Invalid Token Identifier");
                        return null;
                    }

                    // Both values may be present at once; the CVID list then wins in the security
                    // check and in link building, while ccmGetCRProcessInfo receives both.
                    String problem_number =
                    	(String) this.getGlobalParam("problem_number");
                    String cvid_list =
                        (String) this.getGlobalParam("CVID_LIST");

                    // A bulk transition is signalled only by the presence of CCM_BULK_TRANSITION
                    // and requires the CVID list, even though a problem number alone would satisfy
                    // the check that follows.
                    if (this.getLocalParam("CCM_BULK_TRANSITION") != null) {
                        if (cvid_list == null) {
                            error.setGeneralError(
                                "Must supply a CVID list when doing a Bulk Transition"
                            );
                            return null;
                        }
                    }

                    // Past this check at least one of problem_number and cvid_list is non-null,
                    // which createTransitionLink relies on to write an opening anchor tag.
                    if ((problem_number == null) && (cvid_list == null)) {
                        error.setGeneralError(
                            "Invalid Problem or no cvid_list was supplied"
                        );
                        return null;
                    } else {
                        /*
                         * Determine if we have to fetch the transition
                         * information.  We do this by storing the data
                         * from the transition when fetched, and we access
                         * it here if the information is available.
                         */

                        FormData ret_form = null;
                        // The cached form is keyed only by the name VALID_TRANSITIONS, not by
                        // problem number or CVID list, so every later call sharing these global
                        // parameters reuses the first result and skips the security check.
                        if (this.getGlobalParam("VALID_TRANSITIONS") != null) {
                            ret_form = (FormData) this.getGlobalParam(
                                "VALID_TRANSITIONS"
                            );
                        } else {
                            // A CcmApiException from the security check propagates to the catch
                            // below; a false answer skips the fetch entirely.
                            if (this.shouldFetchTransitionLinks(
                                token, problem_number, cvid_list, error)) {
                                final ChangeApi CAPI = new ChangeApi(error);
                                ret_form = new FormData();

                                // ccmGetCRProcessInfo fills ret_form; a false return and a fatal
                                // error both abort with the same message before anything is
                                // cached, so the next call tries the fetch again.
                                if(! CAPI.ccmGetCRProcessInfo(token,
                                                              user,
                                                              problem_number,
                                                              null,
                                                              cvid_list,
                                                              "VALID_TRANSITIONS",
                                                              ret_form)) {
                                    if(log.isDebugEnabled())
                                      log.info("Failed to get Transition Link File");
                                    error.setGeneralError(
                                        "Failed to get Transition Link File"
                                    );
                                    return null;
                                } else if(error.isFatalError()) {
                                    if(log.isDebugEnabled())
                                      log.info("Failed to get Transition Link File");
                                    error.setGeneralError("Failed to get Transition Link File");
                                    return null;
                                }

                                /*
                                 * Save the results.
                                 */

                                this.addGlobalParam(
                                    "VALID_TRANSITIONS",
                                    ret_form
                                );
                            } else {
                                // Caching an empty VALID_TRANSITIONS attribute records that the
                                // user may not transition these objects, so this call and later
                                // ones produce no links without repeating the security check.
                                ret_form = new FormData();
                                ret_form.addAttribute(
                                    new FormAttribute(
                                        "VALID_TRANSITIONS", "", false
                                    )
                                );

                                this.addGlobalParam(
                                    "VALID_TRANSITIONS",
                                    ret_form
                                );
                            }
                        }

                        /*
                         * Retrieve the buffer of information and create
                         * the transition link code.
                         */

                        result = DbUtils.getCRProcessData(
                            ret_form,
                            "VALID_TRANSITIONS",
                            (this.getLocalParam(ALL_TRANSITIONS) != null),
                            false
                        );

                        // getTransitionLinkPage turns the pipe-delimited transition names into the
                        // HTML link list; the role global parameter passed here becomes the role
                        // value in the fallback PTweb URLs.
                        result = this.getTransitionLinkPage(
                            role,
                            token,
                            problem_number,
                            cvid_list,
                            result
                        );

                    }

                } catch (Exception exp) {
                    // Any exception in this mode is logged with its stack trace and reported as a
                    // general error; result becomes null, which the final fatal check leaves
                    // unchanged.
                    log.error("PTCRProcessInfo: Invalid Transition Link", exp);
                    error.setGeneralError("Cannot Identify the Transition Link");
                    result = null;
                }

                break;

            case PTUtility.id_CR_PROCESS_INFO: // CR process information queries

                // Query mode takes the query name from CCM_CR_PROCESS_INFO and matches it exactly
                // and case-sensitively against four names; any other value, like a missing one,
                // sets the same error and returns null.
                ccm_query = (String) this.getLocalParam("CCM_CR_PROCESS_INFO");
                if (ccm_query == null) {
                    error.setGeneralError("Cannot identify the CR process identifier");
                    return null;
                } else if (ccm_query.compareTo("VALID_CREATES") == 0) {
                    result = this.get_VALID_CREATES(error);
                } else if (ccm_query.compareTo("LIFECYCLE_STATES") == 0) {
                    result = this.get_LIFECYCLE_STATES(error);
                } else if (ccm_query.compareTo("CURRENT_LIFECYCLE") == 0) {
                    result = this.get_CURRENT_LIFECYCLE(error);
                } else if (ccm_query.compareTo("IS_ADMIN") == 0) {
                    result = this.get_IS_ADMIN(error);
                } else {
                    error.setGeneralError("Cannot identify the CR process identifier");
                    return null;
                }

                break;

            default:
                log.info("PTCRProcessInfo: Invalid Type");
                break;

        }

        // Re-checking after the switch catches fatal errors recorded anywhere during it, including
        // on paths that still produced a non-null result.
        if (error.isFatalError()) {
            error.setGeneralError("PTCRProcessInfo Wslet Failure");
            return null;
        } else {
            return result;
        }

    }

    /**
     * Only the presence of each local parameter is tested, not its value; CCM_TRANSITION_LINK wins
     * when both are set, and with neither the -1 falls into the default branch of doRun.
     */
    private int getControlType(){

        if ((String) this.getLocalParam("CCM_TRANSITION_LINK") != null)
            return PTUtility.id_TRANSITION_LINK;

        if ((String) this.getLocalParam("CCM_CR_PROCESS_INFO") != null)
            return PTUtility.id_CR_PROCESS_INFO;
        else return -1;

    }

    /**
     * Requires role and token, fetches or reuses the VALID_CREATES form and returns the
     * Submit_States script built by getValidSubmitOptions. Role must be present, although the
     * fetch sends only the token and the query name, with user, problem, cvid and CVID list all
     * null. Exceptions are logged without a stack trace and become a general error with a null
     * result.
     */
    private String get_VALID_CREATES(final PTError ERROR) {

        String token = null;

        try {

            if ((String) this.getGlobalParam("role") == null) {
                ERROR.setGeneralError("Invalid Role Identifier");
                return null;
            }

            if ((token = (String) this.getGlobalParam("token")) == null) {
                ERROR.setGeneralError("Invalid Token Identifier");
                return null;
            }

            /*
             * Determine if we have to fetch the create information.
             * We do this by storing the data from the create when fetched,
             * and we access it here if the information is available.
             */

            FormData ret_form = null;
            // Once fetched, the form stays cached under VALID_CREATES for as long as these global
            // parameters live, so only the first call reaches the API.
            if (this.getGlobalParam("VALID_CREATES") != null) {
                ret_form = (FormData) this.getGlobalParam("VALID_CREATES");
            } else {
                final ChangeApi CAPI = new ChangeApi(ERROR);
                ret_form = new FormData();

                // A false return or a fatal error aborts before the form is cached, so a failed
                // fetch is repeated on the next call.
                if(! CAPI.ccmGetCRProcessInfo(token,
                                              null, null, null, null,
                                              "VALID_CREATES",
                                              ret_form)) {
                    log.info("Failed to get CR process data: VALID_CREATES");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                } else if (ERROR.isFatalError()) {
                    log.info("Failed to get CR process data");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                }

                /*
                 * Save the results.
                 */

                 this.addGlobalParam("VALID_CREATES", ret_form);
            }

            /*
             * Retrieve the buffer of information and create the Javascript
             * information.
             */

            return this.getValidSubmitOptions(
                    DbUtils.getCRProcessData(ret_form, "VALID_CREATES",
                                             false, false)
            );

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: Invalid CR process data");
            ERROR.setGeneralError("Cannot identify CR process data");
            return null;
        }
    }

    /**
     * Follows the same check, fetch and cache flow as get_VALID_CREATES, keyed by
     * LIFECYCLE_STATES, and hands the flattened string to getLifecycleStates to build the
     * Lifecycle_States array script.
     */
    private String get_LIFECYCLE_STATES(final PTError ERROR) {

        String  token = null;

        try {

            if ((String) this.getGlobalParam("role") == null) {
                ERROR.setGeneralError("Invalid Role Identifier");
                return null;
            }

            if ((token = (String) this.getGlobalParam("token")) == null) {
                ERROR.setGeneralError("Invalid Token Identifier");
                return null;
            }

            /*
             * Determine if we have to fetch the lifecycle information.
             * We do this by storing the data from the lifecycle when fetched,
             * and we access it here if the information is available.
             */

            FormData ret_form = null;
            if (this.getGlobalParam("LIFECYCLE_STATES") != null) {
                ret_form = (FormData) this.getGlobalParam("LIFECYCLE_STATES");
            } else {
                final ChangeApi CAPI = new ChangeApi(ERROR);
                ret_form = new FormData();

                // As with the other queries, only the token is sent, and a false return or a fatal
                // error leaves the cache unset so that the next call retries the fetch.
                if(! CAPI.ccmGetCRProcessInfo(token,
                                              null, null, null, null,
                                              "LIFECYCLE_STATES",
                                              ret_form)) {
                    log.info("Failed to get CR process data: LIFECYCLE_STATES");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                } else if (ERROR.isFatalError()) {
                    log.info("Failed to get CR process data");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                }

                /*
                 * Save the results.
                 */

                this.addGlobalParam("LIFECYCLE_STATES", ret_form);
            }

            /*
             * Retrieve the buffer of information and create the Javascript.
             */

            return this.getLifecycleStates(
                DbUtils.getCRProcessData(ret_form, "LIFECYCLE_STATES",
                                         false, false)
            );

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: Invalid CR process data");
            ERROR.setGeneralError("Cannot identify CR process data");
            return null;
        }
    }

    /**
     * Needs user, role and token plus a problem number or CVID list, and returns a single
     * Current_Lifecycle string variable whose value is passed through escape16 and wrapped in
     * unescape in the generated script. The problem number is sent whenever it is set, together
     * with the cvid taken from the list.
     */
    private String get_CURRENT_LIFECYCLE(final PTError ERROR) {

        String user      = null;
        String token     = null;
        String cvid_list = null;
        String cvid      = null;
        String problem_number = null;

        try {

            if ((user = (String) this.getGlobalParam("user")) == null) {
                ERROR.setGeneralError("Invalid User Identifier");
                return null;
            }

            if ((String) this.getGlobalParam("role") == null) {
                ERROR.setGeneralError("Invalid Role Identifier");
                return null;
            }

            if ((token = (String) this.getGlobalParam("token")) == null) {
                ERROR.setGeneralError("Invalid Token Identifier");
                return null;
            }

            cvid_list      = (String) this.getGlobalParam("CVID_LIST");
            problem_number = (String) this.getGlobalParam("problem_number");

            if ((problem_number == null) && (cvid_list == null)) {
                ERROR.setGeneralError("Invalid Problem or no cvid_list was supplied");
                return null;
            } else if (cvid_list != null) {
                // Only element zero of the parsed list is used as the cvid, so with several CVIDs
                // the lifecycle is looked up for the first one alone; without a list the cvid
                // stays null.
                cvid = PTUtility.parseValuesMultiDelim(cvid_list, "|")[0];
            }

            /*
             * Determine if we have to fetch the current lifecycle information.
             * We do this by storing the data from the fetch when fetched,
             * and we access it here if the information is available.
             */

            FormData ret_form = null;
            // This cache is keyed only by the query name, so the lifecycle fetched for the first
            // problem or cvid is returned again by any later call in the same global scope.
            if (this.getGlobalParam("CURRENT_LIFECYCLE") != null) {
                ret_form = (FormData) this.getGlobalParam("CURRENT_LIFECYCLE");
            } else {
                final ChangeApi CAPI = new ChangeApi(ERROR);
                ret_form = new FormData();

                if(! CAPI.ccmGetCRProcessInfo(token,
                                              user,
                                              problem_number,
                                              cvid,
                                              null,
                                              "CURRENT_LIFECYCLE",
                                              ret_form)) {
                    log.info("Failed to get CR process data: CURRENT_LIFECYCLE");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                } else if (ERROR.isFatalError()) {
                    log.info("Failed to get CR process data");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                }

                /*
                 * Save the results.
                 */

                this.addGlobalParam("CURRENT_LIFECYCLE", ret_form);
            }

            /*
             * Retrieve the buffer of information and create the Javascript.
             */

            return ("var Current_Lifecycle = unescape(\"" +
                    PTUtility.escape16(
                        DbUtils.getCRProcessData(ret_form, "CURRENT_LIFECYCLE",
                                                 false, false)
                    ) + "\");" +
                    PTUtility.Line_Separator
            );

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: Invalid CR process data");
            ERROR.setGeneralError("Cannot identify CR process data");
            return null;
        }
    }

    /**
     * Checks user, role and token, then fetches or reuses the IS_ADMIN form, sending the
     * problem_number and cvid global parameters as they are, either of which may be null; this
     * path reads cvid rather than CVID_LIST. The flattened value is inserted into var Is_Admin
     * without quotes or escaping, so it is emitted as a bare JavaScript expression.
     */
    private String get_IS_ADMIN(final PTError ERROR) {

        String  user  = null;
        String  token = null;

        try {

            if ((user = (String) this.getGlobalParam("user")) == null) {
                ERROR.setGeneralError("Invalid User Identifier");
                return null;
            }

            if ((String) this.getGlobalParam("role") == null) {
                ERROR.setGeneralError("Invalid Role Identifier");
                return null;
            }

            if ((token = (String) this.getGlobalParam("token")) == null) {
                ERROR.setGeneralError("Invalid Token Identifier");
                return null;
            }

            /*
             * Determine if we have to fetch the admin rights information.  We
             * do this by storing the data from the admin rights when accessed,
             * and we access it here if the information is available.
             */

            FormData ret_form = null;
            // Keyed by name only, so the admin answer for the first problem and cvid is reused for
            // any later one in the same global scope.
            if (this.getGlobalParam("IS_ADMIN") != null) {
                ret_form = (FormData) this.getGlobalParam("IS_ADMIN");
            } else {
                final ChangeApi CAPI = new ChangeApi(ERROR);
                ret_form = new FormData();

                if(! CAPI.ccmGetCRProcessInfo(token,
                                              user,
                                              (String) this.getGlobalParam("problem_number"),
                                              (String) this.getGlobalParam("cvid"),
                                              null,
                                              "IS_ADMIN",
                                              ret_form)) {
                    log.info("Failed to get CR process data: IS_ADMIN");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                } else if (ERROR.isFatalError()) {
                    log.info("Failed to get CR process data");
                    ERROR.setGeneralError("Failed to get CR process data");
                    return null;
                }

                /*
                 * Save the results.
                 */

                this.addGlobalParam("IS_ADMIN", ret_form);
            }

            /*
             * Retrieve the buffer of information and create the Javascript.
             */

            return ("var Is_Admin = " +
                    DbUtils.getCRProcessData(ret_form, "IS_ADMIN",
                                             false, false) + ";" +
                    PTUtility.Line_Separator
            );

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: Invalid CR process data");
            ERROR.setGeneralError("Cannot identify CR process data");
            return null;
        }
    }

    /**
     * Emits a JavaScript Submit_States array in which each entry is a two-element array: a state
     * name and its display label from CrProcessSecurity.getStateLabel, both passed through
     * escape16 and wrapped in unescape. For the input open|closed, Submit_States[0] describes open
     * and Submit_States[1] describes closed. Any exception, including one from the label lookup,
     * is logged and the statements built so far are returned, so the output always starts with the
     * array declaration.
     */
    private String getValidSubmitOptions(final String ALL_LABELS) {

        final StringBuilder OPTS_BUFFER = new StringBuilder(
            "var Submit_States = new Array();" +
            PTUtility.Line_Separator
        );

        try {

            StringTokenizer tnz = new StringTokenizer(ALL_LABELS, "|");
            int token_cnt = tnz.countTokens();

            // A zero token count means the string is empty or made only of pipes; a non-empty
            // string then becomes a single unsplit entry at index zero.
            if (token_cnt == 0) {

                if(ALL_LABELS == null) return OPTS_BUFFER.toString();
                if(ALL_LABELS.length() == 0) return OPTS_BUFFER.toString();

                OPTS_BUFFER.append(
                    "Submit_States[0]    = new Array();" +
                    PTUtility.Line_Separator
                );

                OPTS_BUFFER.append(
                    "Submit_States[0][0] = unescape(\"" +
                    PTUtility.escape16(ALL_LABELS) + "\");" +
                    PTUtility.Line_Separator
                );

                OPTS_BUFFER.append(
                    "Submit_States[0][1] = unescape(\"" +
                    PTUtility.escape16(
                        PTUtility.getCRProcessSecurity().getStateLabel(
                            ALL_LABELS
                        )
                    ) + "\");" +
                    PTUtility.Line_Separator
                );

                return OPTS_BUFFER.toString();
            }

            String tok = null;

            // The array index is the token position j1, so entries are numbered from zero in input
            // order.
            for (int j1 = 0; j1 < token_cnt; j1++) {

                tok = tnz.nextToken();
                if(tok == null) continue;
                if(tok.length() == 0) continue;

                OPTS_BUFFER.append(
                    "Submit_States[" + Integer.toString(j1) + "]    = new Array();" +
                    PTUtility.Line_Separator
                );

                OPTS_BUFFER.append(
                    "Submit_States[" + Integer.toString(j1) + "][0] = unescape(\"" +
                    PTUtility.escape16(tok) + "\");" +
                    PTUtility.Line_Separator
                );

                OPTS_BUFFER.append(
                    "Submit_States[" + Integer.toString(j1) + "][1] = unescape(\"" +
                    PTUtility.escape16(
                        PTUtility.getCRProcessSecurity().getStateLabel(tok)
                    ) + "\");" +
                    PTUtility.Line_Separator
                );

            }

            return OPTS_BUFFER.toString();

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: getValidSubmitOptions: Failure: " + exp.getMessage());
            return OPTS_BUFFER.toString();
        }
    }

    /**
     * Parses a pipe-separated list of entries, each a colon-separated state name followed by
     * further names, into a Lifecycle_States script where [i][0] holds the state and [i][1] holds
     * an array of the other names. For A:B:C|D:E the output sets [0][0]=A, [0][1][0]=B,
     * [0][1][1]=C, [1][0]=D and [1][1][0]=E, each value wrapped in unescape. On any exception the
     * statements built so far are returned.
     */
    private String getLifecycleStates(final String STATE_LIST) {

        final StringBuilder JAVASCRIPT_STMTS = new StringBuilder(
            "var Lifecycle_States = new Array();" +
            PTUtility.Line_Separator
        );

        try {

            StringTokenizer tnz = new StringTokenizer(STATE_LIST, "|");

            int token_cnt = tnz.countTokens();
            // With no pipe-separated tokens, a non-empty string is split on colons alone and
            // written as the single entry Lifecycle_States[0].
            if(token_cnt == 0) {

                if (STATE_LIST == null)
                    return JAVASCRIPT_STMTS.toString();
                else if (STATE_LIST.length() == 0)
                    return JAVASCRIPT_STMTS.toString();

                tnz = new StringTokenizer(STATE_LIST, ":");
                token_cnt = tnz.countTokens();
                if(token_cnt == 0) return JAVASCRIPT_STMTS.toString();

                String tok = null;
                for (int j1 = 0; j1 < token_cnt; j1++) {

                    tok = tnz.nextToken();
                    if(tok == null) continue;
                    if(tok.length() == 0) continue;

                    // The first colon field opens the entry and its nested array; later fields
                    // fill that nested array from index j1 - 1, so the second field lands at
                    // [0][1][0].
                    if(j1 == 0) {
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[0]    = new Array();" +
                            PTUtility.Line_Separator
                        );
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[0][0] = unescape(\"" +
                            PTUtility.escape16(tok) + "\");" +
                            PTUtility.Line_Separator
                        );
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[0][1] = new Array();" +
                            PTUtility.Line_Separator
                        );
                    } else {
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[0][1][" + Integer.toString(j1 - 1) +
                            "] = unescape(\"" + PTUtility.escape16(tok) + "\");" +
                            PTUtility.Line_Separator
                        );
                    }

                }

                return JAVASCRIPT_STMTS.toString();
            }

            /*
             * Parse each state entry and write out the appropriate arrays.
             */

            StringTokenizer single_tnz = null;
            String state_tok = null, tok = null;

            // The entry index follows the position in the pipe list, and the field index follows
            // the position inside the entry; the first field has to be written first because it
            // creates the nested array that the later fields assign into.
            for (int j1 = 0; j1 < token_cnt; j1++) {

                state_tok = tnz.nextToken();
                if(state_tok == null) continue;
                if(state_tok.length() == 0) continue;

                single_tnz = new StringTokenizer(state_tok, ":");
                int entry_cnt = single_tnz.countTokens();
                if(entry_cnt == 0) continue;

                for (int j2 = 0; j2 < entry_cnt; j2++) {

                    tok = single_tnz.nextToken();
                    if(tok == null) continue;
                    if(tok.length() == 0) continue;

                    if(j2 == 0) {
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[" + Integer.toString(j1) + "]    = new Array();" +
                            PTUtility.Line_Separator
                        );
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[" + Integer.toString(j1) + "][0] = unescape(\"" +
                            PTUtility.escape16(tok) + "\");" +
                            PTUtility.Line_Separator
                        );
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[" + Integer.toString(j1) + "][1] = new Array();" +
                            PTUtility.Line_Separator
                        );
                    } else {
                        JAVASCRIPT_STMTS.append(
                            "Lifecycle_States[" + Integer.toString(j1) + "][1][" +
                            Integer.toString(j2 - 1) + "] = unescape(\"" + PTUtility.escape16(tok) + "\");" +
                            PTUtility.Line_Separator
                        );
                    }

                }

            }

            return JAVASCRIPT_STMTS.toString();

        } catch (Exception exp) {
            log.info("PTCRProcessInfo: getLifecycleStates: Failure: " + exp.getMessage());
            return JAVASCRIPT_STMTS.toString();
        }
    }

    /**
     * Builds all transition links as one HTML string: the primary transition first in bold, then
     * the remaining transitions in sorted order, then an admin link if ADMIN_ROLE appeared in the
     * list, with the attribute delimiter between them. It returns an empty string when there are
     * no transition names or no TARGET_FRAME local parameter. FONT defaults to no font wrapper and
     * ATTR_DELIMITER to a pipe.
     */
    private String getTransitionLinkPage(final String ROLE_TOKEN,
                                         final String TOKEN,
                                         final String PROBLEM_NUMBER,
                                         final String CVID_LIST,
                                         final String ALL_TRANSITIONS) {

        final StringBuilder LINK_PAGE = new StringBuilder("");

        /*
         * Create the list of links in the LinkPage
         */

        final StringTokenizer TNZ = new StringTokenizer(ALL_TRANSITIONS, "|");
        final int TOKEN_CNT = TNZ.countTokens();
        if (TOKEN_CNT == 0) return LINK_PAGE.toString();

        /*
         * Retrieve WSlet parameters for the link creation.
         */

        final String TARGET_FRAME = (String) this.getLocalParam("TARGET_FRAME");
        if (TARGET_FRAME == null) return LINK_PAGE.toString();

        String font = (String) this.getLocalParam("FONT");
        if (font == null) font = "";

        String attr_delim = (String) this.getLocalParam("ATTR_DELIMITER");
        if (attr_delim == null) attr_delim = "|";

        // Admin label precedence: first the resource string named by ADMIN_ROLE_RESOURCE, then the
        // ADMIN_ROLE local parameter, then the literal Admin.
        String admin_role = null;

        /*
         * Set the admin role from the resources file if available.
         * Otherwise use the ADMIN_ROLE parameter or the default role.
         */
        admin_role = (String) this.getLocalParam(ADMIN_ROLE_RESOURCE);

        if (admin_role == null) {
            admin_role = (String) this.getLocalParam("ADMIN_ROLE"); 

            if (admin_role == null) {
                admin_role = "Admin";
            }
        } else { 
            // In this branch admin_role holds a resource key, which is replaced by its text from
            // the system resources.
            admin_role = PTUtility.getSystemData().getResourceString(admin_role);
        }

        /*
         * Process the incoming list of valid transitions and
         * sort out which ones are primary transitions and which
         * ones are not.  Keep those which are not primary in an  
         * ArrayList and sort the list.
         */
 
        final CrProcessSecurity CR_SEC = PTUtility.getCRProcessSecurity(); 

        List list = new ArrayList();

        TransitionObject primaryObject = null;
        TransitionObject admin_transition = null;

        // Each name is classified once. The literal ADMIN_ROLE is held apart and is later linked
        // under the name AdminTransition. A primary transition replaces any earlier primary, so
        // only the last one is kept. All other names go into the list, which is then sorted by
        // TransitionObject's natural ordering.
        for (int j1 = 0; j1 < TOKEN_CNT; j1++) {

            String token = TNZ.nextToken();
            if (token == null) continue;
            if (token.length() == 0) continue;

            final String label = CR_SEC.getTransitionLabel(token);
            final boolean isPrimary = CR_SEC.isPrimaryTransition(token);

            if (token.compareTo("ADMIN_ROLE") == 0) {
                admin_transition = new TransitionObject(
                    token, label, isPrimary
                );
            } else {
                if (isPrimary) {
                    primaryObject = new TransitionObject(
                        token, "<B>" + label + "</B>", isPrimary
                    );
                } else {
                    list.add(
                        new TransitionObject(token, label, isPrimary)
                    );
                }
            } 

        }

        /*
         * Sort the list.
         */

        Collections.sort(list);

        /*
         * Process the primary and all other links.  Add the
         * links to the final link buffer.
         */

        boolean show_delim = false;

        // show_delim stays false only until the first link is written, so the delimiter appears
        // between links and never before the first; with a primary P and others X and Y, the
        // default delimiter gives P | X | Y.
        if (primaryObject != null) {

            LINK_PAGE.append(
                this.createTransitionLink(
                    show_delim,
                    ROLE_TOKEN,
                    TOKEN,
                    PROBLEM_NUMBER,
                    CVID_LIST,
                    primaryObject.getTransitionName(),
                    primaryObject.getTransitionLabel(),
                    attr_delim,
                    TARGET_FRAME,
                    font
                )
            );

            show_delim = true;
        }

        TransitionObject transition = null;
        // The non-primary links follow the sorted order of the list rather than the order of the
        // input string.
        for (final Iterator LOOP = list.iterator(); LOOP.hasNext(); ) {

            transition = (TransitionObject) LOOP.next();

            LINK_PAGE.append(
                this.createTransitionLink(
                    show_delim,
                    ROLE_TOKEN,
                    TOKEN,
                    PROBLEM_NUMBER,
                    CVID_LIST,
                    transition.getTransitionName(),
                    transition.getTransitionLabel(),
                    attr_delim,
                    TARGET_FRAME,
                    font
                )
            );

            if (! show_delim) show_delim = true;
        }

        // The admin link always comes last; it passes AdminTransition as the transition name and
        // the resolved admin role as the label, instead of the ADMIN_ROLE token and its looked-up
        // label.
        if (admin_transition != null) {

            LINK_PAGE.append(
                this.createTransitionLink(
                    show_delim,
                    ROLE_TOKEN,
                    TOKEN,
                    PROBLEM_NUMBER,
                    CVID_LIST,
                    "AdminTransition",  // The name of the admin function
                    admin_role,
                    attr_delim,
                    TARGET_FRAME,
                    font
                )
            );

        }

        return LINK_PAGE.toString();
    }

    /**
     * Builds one anchor: an optional leading delimiter, an opening tag chosen by whether a CVID
     * list or a problem number is present, the label optionally inside a FONT tag, and the closing
     * tag. With a CVID list the link always calls the USE_TRANSITION_FUNCTION template. With only
     * a problem number it calls the template when one is given and otherwise points at the PTweb
     * URL. With neither, no opening tag is written, but the label and closing tag still are.
     */
    private String createTransitionLink(final boolean show_delim, 
                                        final String ROLE_TOKEN,
                                        final String TOKEN,
                                        final String PROBLEM_NUMBER,
                                        final String CVID_LIST,
                                        final String TRANSITION,
                                        final String LABEL,
                                        final String DELIM,
                                        final String TARGET_FRAME,
                                        final String FONT) {

        final StringBuilder LINK = new StringBuilder("");
        
        final String USE_TRANSITION_FN = 
            (String) this.getLocalParam(USE_TRANSITION_FUNCTION); 

        /*
         * Put the attribute delimiter in place if required.
         */

        if (show_delim) {
            // Surrounding spaces make consecutive links read as link | link with the default
            // delimiter.
            LINK.append(" ");
            LINK.append(DELIM);
            LINK.append(" ");
        }

        // Here the href value is delimited by single quotes, so each substituted value is wrapped
        // in double quotes, and String.replace substitutes every occurrence of a placeholder. For
        // the template doTrans(TRANSITION_TEMPLATE, TRANSITION_TARGET_FRAME), transition close and
        // frame main, the link calls doTrans("close", "main").
        if (CVID_LIST != null) {

            /*
             * Replace the variables in the USE_TRANSITION_FN string, then
             * append the result to the final string
             */

            LINK.append("<A HREF='javascript:");

            String fn =
                USE_TRANSITION_FN.replace(TRANSITION_TEMPLATE, "\"" + TRANSITION + "\"");

            fn = fn.replace(TRANSITION_TARGET_FRAME, "\"" + TARGET_FRAME + "\"");

            boolean dialogRequired = true;
            // The process definition supplies the from and to states and the dialog setting only
            // for transitions it knows by name; for any other name, including AdminTransition,
            // those placeholders are replaced by their own quoted names and the dialog flag stays
            // true.
            final CrProcess process = ServiceLocator.processService().getProcess();
            if (process.getTransitionNames().contains(TRANSITION)) {
                final Transition trn = process.getTransitionByName(TRANSITION);
                dialogRequired = PTUtility.getCRProcessSecurity().getTransitionRequired(TRANSITION);
                fn = fn.replace("TRANSITION_FROM_STATE", "\"" + trn.getFromState() + '"');
                fn = fn.replace("TRANSITION_TO_STATE", "\"" + trn.getToState() + '"');
            } else {
                fn = fn.replace("TRANSITION_FROM_STATE", "\"TRANSITION_FROM_STATE\"");
                fn = fn.replace("TRANSITION_TO_STATE", "\"TRANSITION_TO_STATE\"");
            }

            // The flag is substituted as the quoted string true or false rather than as a
            // JavaScript boolean.
            fn = fn.replace("TRANSITION_DIALOG_REQUIRED", "\"" + dialogRequired + '"');

            LINK.append(fn);
            LINK.append("'>");   

        } else if (PROBLEM_NUMBER != null) {

            /*
             * Determine if the USE_TRANSITION_FUNCTION was passed. If not then 
             * use the template_flag approach to do this transition
             */

	    if (USE_TRANSITION_FN != null) { 
                /*
                 * Replace the variables with the appropriate value and append
                 * the manipulated string to the final link string.
                 */

                int start = USE_TRANSITION_FN.indexOf(TRANSITION_TEMPLATE);
                // Without TRANSITION_TEMPLATE in the template, the function is ignored and the
                // same PTweb URL as the no-template case is produced. It carries target,
                // ACTION_FLAG=problem_show_form, TEMPLATE_FLAG set to the transition, the problem
                // number, role and token, each value passed through escape16.
                if(start < 0) {
                    LINK.append("<A HREF=");
                    LINK.append(PTUtility.getPTweb() + "?");
                    LINK.append("&target=");
                    LINK.append(PTUtility.escape16(TARGET_FRAME));
                    LINK.append("&ACTION_FLAG=problem_show_form");
                    LINK.append("&TEMPLATE_FLAG=");
                    LINK.append(PTUtility.escape16(TRANSITION));
                    LINK.append("&problem_number=");
                    LINK.append(PTUtility.escape16(PROBLEM_NUMBER));
                    LINK.append("&role=");
                    LINK.append(PTUtility.escape16(ROLE_TOKEN));
                    LINK.append("&token=");
                    LINK.append(PTUtility.escape16(TOKEN));
                    LINK.append(">");
                } else {

                    // Here the href uses double quotes, so values are wrapped in single quotes,
                    // and only the first occurrence of each placeholder is replaced by slicing
                    // around indexOf. For go(TRANSITION_TEMPLATE, TRANSITION_TARGET_FRAME),
                    // transition close and frame main, fn becomes go('close', 'main'). The target
                    // placeholder is optional, and the from-state, to-state and dialog
                    // placeholders are left untouched in this branch.
                    start = start + TRANSITION_TEMPLATE.length();
                    String fn = USE_TRANSITION_FN.substring(0, start - TRANSITION_TEMPLATE.length()) + 
                        "'" + TRANSITION + "'" + USE_TRANSITION_FN.substring(start);
    
                    start = fn.indexOf(TRANSITION_TARGET_FRAME);
                    if(start >= 0) {
                        start = start + TRANSITION_TARGET_FRAME.length();
                        fn = fn.substring(0, start - TRANSITION_TARGET_FRAME.length()) + 
                            "'" + TARGET_FRAME + "'" + fn.substring(start); 
                    }

                    LINK.append("<A HREF=\"javascript:");
                    LINK.append(fn);
                    LINK.append("\">");
                }        
            } else {
                LINK.append("<A HREF=");
                LINK.append(PTUtility.getPTweb() + "?");
                LINK.append("&target=");
                LINK.append(PTUtility.escape16(TARGET_FRAME));
                LINK.append("&ACTION_FLAG=problem_show_form");
                LINK.append("&TEMPLATE_FLAG=");
                LINK.append(PTUtility.escape16(TRANSITION));
                LINK.append("&problem_number=");
                LINK.append(PTUtility.escape16(PROBLEM_NUMBER));
                LINK.append("&role=");
                LINK.append(PTUtility.escape16(ROLE_TOKEN));
                LINK.append("&token=");
                LINK.append(PTUtility.escape16(TOKEN));
                LINK.append(">");
            }
        }

        /*
         * Add the label and the final suffix of the link.
         */

        if(FONT != null && !(FONT.equals(""))) {
            // FONT is raw attribute text placed inside the tag, so color=red gives <FONT
            // color=red>; a null or empty value leaves the label bare. LABEL is appended as it is,
            // which lets a primary label keep its <B> tags.
            LINK.append("<FONT ");
            LINK.append(FONT);
            LINK.append(">");
            LINK.append(LABEL);
            LINK.append("</FONT>");
        } else {
            LINK.append(LABEL);
        }

        LINK.append("</A>");

        return LINK.toString();
    } 

    /**
     * Returns true when group security is not active for the user, or when every object named by
     * the CVID list or problem number is writable. Returns false when any object is not writable
     * or when ccmObjectShowBulk fails. A CcmApiException propagates to doRun, where it is reported
     * as a general error.
     */
    private boolean shouldFetchTransitionLinks(final String TOKEN,
                                               final String PROBLEM_NUMBER,
                                               final String CVID_LIST,
                                               final PTError ERROR) 
                throws CcmApiException {

        final ChangeApi CAPI = new ChangeApi(ERROR);

        /*
         * See if security is in place for transitions.  If
         * it is not then we will have to fetch the list of
         * transitions for this problem (or cvid list).
         */

        final GroupSecurity SEC = new GroupSecurity(TOKEN, 0);
        // Without active security there is nothing to check, so the fetch proceeds without calling
        // the API.
        if (! SEC.isSecurityActiveForUser()) return true;

        /*
         * Security exists, so see if problems are writable.
         */

        final FormData FORM = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();

        // The CVID list takes priority: it is sent as COMPVER_ARR and the problem number is then
        // ignored for the security check.
        if (CVID_LIST != null)
            FORM.addAttribute(new FormAttribute("COMPVER_ARR", CVID_LIST, false));
        else
            FORM.addAttribute(new FormAttribute("problem_number", PROBLEM_NUMBER, false));

        // ccmObjectShowBulk fills FORM with the objects' data, which
        // convertFormDataToScriptingObjects then reads; a failed show returns false, so doRun
        // caches an empty transition list instead of reporting an error.
        if ( ! CAPI.ccmObjectShowBulk(TOKEN, FORM)) {
            log.info("Failed to show problems to get transition link information");
            return false;
        }

        final List OBJECTS = SEC.convertFormDataToScriptingObjects(FORM);

        // If the group-level check fails, each object's own isWritable is tested and the first
        // unwritable object returns false; finishing the loop, including with an empty object
        // list, means the fetch proceeds.
        if (SEC.areObjectsWritable(OBJECTS)) {
            return true;
        } else {
            for (int j1 = 0; j1 < OBJECTS.size(); j1++) {
                if (! ((ScriptingObject) OBJECTS.get(j1)).isWritable())
                    return false;
            }
        }

        return true;
    }
}
