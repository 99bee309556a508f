/*
 * Renders a subscription control's value for the current request, as a subscriber check for the
 * "user" global parameter under IS_SUBSCRIBED or as the JavaScript form of a subscription under
 * CCM_SUBSCRIPTION. doRun reads the PT_ERROR and CONTEXT_DATA globals, then picks a mode with
 * getControlType. Both modes read the attribute's subscription XML through getSubValue and load it
 * into a new SubscriptionMgr before querying it. Failures are reported into the shared PTError,
 * and a fatal error at the end makes doRun return null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.SubscriptionMgr;

import org.apache.log4j.Logger;

/**
 * Used to render the values of Subscription controls.
 */
public class PTSubscription extends Wslet {

    static final Logger log = Logger.getLogger(PTSubscription.class);

    public static final String act_IsSubscribed         = "IS_SUBSCRIBED";
    public static final String act_IsSubscribedReadOnly = "IS_SUBSCRIBED_READONLY";

    /**
     * getControlType returns 0 when IS_SUBSCRIBED is present; it must differ from
     * PTUtility.id_SUBSCRIPTION because both are case labels in the same switch.
     */
    public static final int id_IsSubscribed             = 0;

    /**
     * Set again on every doRun call and read by getSubValue, so getSubValue only gives correct
     * data after doRun has assigned it.
     */
    private ContextData contextData = null;

    @Override
    protected String doRun()
    {
        String chosen_attribute;
        String chosen_value = "";
        String user;
        Object savedPlaceholder = null;

        // get storage for errors
        PTError ptError = (PTError) getGlobalParam("PT_ERROR");
        if (ptError == null || ptError.isFatalError()) {
            return null;
        }

        contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
        // An empty context is treated as no context, so getSubValue skips the lookup and falls
        // back to an empty subscription document.
        if (contextData != null && contextData.size() == 0) {
            contextData = null;
        }

        switch (getControlType()) {

        case id_IsSubscribed:

            if ((chosen_attribute = (String) getLocalParam(act_IsSubscribed)) == null) {
                ptError.setGeneralError("PTSubscription: Cannot Identify the Chosen Attribute");
            } else {
                 user = (String) getGlobalParam("user");
                 try {
                    String subValue = getSubValue(chosen_attribute);
                    SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
                    subscriptionMgr.LoadSubscriptions(subValue);
                    // When IS_SUBSCRIBED_READONLY is present, with any value, the read-only check
                    // replaces the normal subscriber check for the same user.
                    if ((String) getLocalParam(act_IsSubscribedReadOnly) == null) {
                        chosen_value = subscriptionMgr.isASubscriber(user);
                    }
                    else {
                        chosen_value = subscriptionMgr.isASubscriberReadOnly(user);
                    }
                } catch (Exception ex) {
                    // Any exception from loading or querying is logged, becomes a general error,
                    // and leaves a null value for the render.
                    log.info("PTSubscription: Invalid Attribute Name:" + chosen_attribute);
                    ptError.setGeneralError("Cannot Identify the Attribute");
                    chosen_value = null;
                }
            }
            break;

        case PTUtility.id_SUBSCRIPTION: // CCM_SUBSCRIPTION

            if ((chosen_attribute = (String) getLocalParam("CCM_SUBSCRIPTION")) == null) {
                ptError.setGeneralError("PTSubscription: Cannot Identify the Chosen Attribute");
            } else {
                 try {
                    String subValue = getSubValue(chosen_attribute);
                    SubscriptionMgr subscriptionMgr = new SubscriptionMgr(ptError);
                    subscriptionMgr.LoadSubscriptions(subValue);
                    chosen_value = subscriptionMgr.toJavascript(chosen_attribute);
                } catch (Exception ex) {
                    log.info("PTSubscription: Invalid Attribute Name:" + chosen_attribute);
                    ptError.setGeneralError("Cannot Identify the Attribute");
                    chosen_value = null;
                }
            }
            break;

        default:
            log.info("PTSubscription: Invalid Type");
            break;
        }

        // This checks the error state after either branch, so an error that an earlier wslet or
        // SubscriptionMgr marked fatal also ends in null.
        if (ptError.isFatalError()) {
            ptError.appendMessage("PTSubscription Wslet Failure");
            ptError.setGeneralError();
            return null;
        }

        return chosen_value;
    }

    /**
     * Returns the subscription XML stored in the context data for the attribute,
     * or an empty subscription when there is none.
     */
    private String getSubValue(String attr) {
        String subValue = XmlMgrBase.GetXMLVersion() + "<subscription></subscription>";
        if (contextData != null) {
            try {
                FormAttribute formAttr = contextData.getContextDataAttribute(attr);
                if (formAttr != null) {
                    String value = formAttr.getValue();
                    if (!StringUtils.valueIsEmty(value)) {
                        subValue = value;
                    }
                }
            } catch (Exception ex) {
                log.error("PTSubscription: Invalid attribute data", ex);
            }
        }
        return subValue;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Methods

    /**
     * Returns the ID (which is also the WEB type) of the control type requested.
     *
     */
    private int getControlType() {
        // CCM_SUBSCRIPTION is tested first, so a tag that carries both parameters is rendered in
        // the JavaScript mode; with neither, doRun takes the default branch and returns an empty
        // string.
        if ((String) getLocalParam("CCM_SUBSCRIPTION") != null) {
            return PTUtility.id_SUBSCRIPTION;
        }
        if ((String) getLocalParam(act_IsSubscribed) != null) {
            return id_IsSubscribed;
        }
        return -1;
    }
}

// EOF - PTSubscription.java
