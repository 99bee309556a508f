/*
 * Checks a change request form against the dynamic required attribute rules held by the shared
 * DraManager, and builds the messages that report missing values. A lifecycle is found from the
 * form's status or a transition status, and its rules are fetched from the cache. Each rule whose
 * trigger value matches a form attribute lists attributes that must then have values. Required
 * attributes missing from the form are either reported at once on transitions or looked up on the
 * stored problem. The lazily created instance also sets the manager's data file name.
 */
package com.torlavex.cs.dra;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

@Version("%full_filespec: DraService.java,11:java:W#1 %")
public class DraService
{
    private static final Logger log = Logger.getLogger(DraService.class);

    private static DraService draService;

    /**
     * Assigned in the constructor, so it is only set once getInstance has run.
     */
    private static DraManager draMgr;

    private String DRA_DATA_FILE_NAME = "dynamic_required_attribute_config.json";

    private String DRA_README_FILE_NAME = DRA_DATA_FILE_NAME + ".readme";

    private DraService()
    {
        draMgr = DraManager.getDraMgr();
        // Points the manager at the configuration file so validate can read it; initializeCache
        // passes the same name separately.
        draMgr.setDraDataFile(this.DRA_DATA_FILE_NAME);
    }

    public static DraService getInstance()
    {
        if(draService == null)
        {
            draService = new DraService();
        }
        return draService;
    }
    
    public boolean isDraEnabled()
    {
        return PTUtility.getSystemData().isDynamicRequiredAttributEnabled();
    }

    public boolean validate()
    {
        return draMgr.validate();
    }

    public DraManager getDraManager()
    {
        return draMgr;
    }

    public void initializeCache()
    {
        draMgr.initializeCache(DRA_DATA_FILE_NAME);
    }

    public List<String> areDraRulesAppliedOnForm(String dbName, FormData form, boolean isTransition) throws CcmApiException
    {
        FormAttribute att = form.getAttribute("crstatus");
        Lifecycle lc = null;

        if(att == null)
        {
            throw new CcmApiException("No Cr status found.");
        }

        // For a transition the status is prefixed with a fixed string before the lookup; otherwise
        // the status is used as a state name.
        if(isTransition)
        {
            lc = ServiceLocator.processService().getProcess().getLifecycleForTransition("START_HERE2" + att.getValue());
        }
        else
        {
            lc = ServiceLocator.processService().getProcess().getLifecycleForState(att.getValue());
        }

        // Rules come from the cache filled by initializeCache. Before that, or for a lifecycle
        // without rules, the array is empty and no attribute is reported from the form.
        return checkIfDraRulesMet(dbName ,form ,draMgr.getDraRulesForALifecycle(lc.getName()) ,isTransition);
    }

    public List<String> areDraRulesAppliedOnTransition(FormData form ,String dbName ,String transitionStatus) throws CcmApiException
    {
        Lifecycle lc = null;

        if(transitionStatus == null)
        {
            throw new CcmApiException("No Transition status found - " + transitionStatus);
        }

        lc = ServiceLocator.processService().getProcess().getLifecycleForTransition(transitionStatus);

        // Always checked as a non-transition, so required attributes absent from the form are
        // looked up on the stored problem.
        return checkIfDraRulesMet(dbName ,form ,draMgr.getDraRulesForALifecycle(lc.getName()) ,false);
    }

    /**
     * For each form attribute, finds the configuration entries naming it, and for each rule whose
     * "value" equals that attribute's current value, checks the rule's "req_attributes". Example:
     * severity is High and a High rule requires resolver and due_date; resolver is on the form but
     * empty, and due_date is absent. Resolver is reported. Due_date is reported on a transition,
     * and otherwise checked against the stored problem. Names keep the order found and may repeat
     * when several rules require the same attribute.
     */
    private List<String> checkIfDraRulesMet(String dbName ,FormData form ,JSONArray draConfigForLifecycle ,boolean isTransition)
    {
        List<String> ret = new ArrayList<String>();
        List<String> pnAtts = new ArrayList<String>();

        if(draConfigForLifecycle == null)
        {
            return ret;
        }

        for(String drAtName : form.getAttributeNameList())
        {
            Iterator<?> iterDraConfig = draConfigForLifecycle.iterator();
            while(iterDraConfig.hasNext())
            {
                JSONObject draConfig = ((JSONObject) iterDraConfig.next());

                String attName = (String) draConfig.get("attribute_name");
                JSONArray attRules = (JSONArray) draConfig.get("rule");

                if(drAtName.equals(attName))
                {
                    for(Object attRuleObj : attRules)
                    {
                        JSONObject attRule = (JSONObject) attRuleObj;
                        String ruleVal = (String) attRule.get("value");

                        if(drAtName.equals(attName) && ruleVal.equals(form.getAttribute(drAtName).getValue()))
                        {
                            JSONArray reqAttributes = (JSONArray) attRule.get("req_attributes");
                            for(Object reqAttributeObj : reqAttributes)
                            {
                                String reqAttributeName = (String) reqAttributeObj;

                                if(form.hasAttribute(reqAttributeName))
                                {
                                    if(!form.getAttribute(reqAttributeName).hasValue())
                                    {
                                        ret.add(reqAttributeName);
                                    }
                                }
                                else
                                {
                                    if(isTransition)
                                    {
                                        ret.add(reqAttributeName);
                                    }
                                    else
                                    {
                                        // Not on the form; checked against the stored problem below.
                                        pnAtts.add(reqAttributeName);
                                    }
                                }
                            } //loop end of attributes from rule
                        }
                    }
                }
            }
        }

        // The form must carry problem_number here; the stored problem is queried even when no
        // attribute was deferred.
        if(!isTransition)
        {
            String problemNumber = form.getAttribute("problem_number").getValue();
            ret.addAll(checkIfAttributeEmpty(dbName ,problemNumber ,pnAtts));
        }
        return ret;
    }

    public String alertMessageOnPackageInstallOrUninstall()
    {
        return PTUtility.getSystemData().getResourceString("alertOnInstallOrUninstallPackage");
    }

    private List<String> checkIfAttributeEmpty(String dbName ,String problemNumber ,List<String> atts)
    {
        List<String> failedAtts = new ArrayList<String>();

        ChangeApi capi = new ChangeApi(new PTError());

        FormData fd = new FormData();

        for(String att:atts)
        {
            fd.addAttribute(new FormAttribute(att));
        }
        // problem_number is the key for the lookup; the other attributes start without values.
        fd.addAttribute(new FormAttribute("problem_number" ,problemNumber ,false));

        // After ccmProblemShow runs on fd, each requested attribute still without a value is
        // reported as failed.
        capi.ccmProblemShow(dbName ,fd ,false);

        for(String att:atts)
        {
            if(!fd.getAttribute(att).hasValue())
            {
                failedAtts.add(att);
            }
        }

        return failedAtts;
    }

    public String failedAttributeMessage(List<String> failedAtts)
    {
        String msg = PTUtility.getSystemData().getResourceString("draAttributeRequiredTextMsg");

        return formFailedAttributeMessage(failedAtts ,msg);

    }

    /**
     * Appends each name followed by ", " to the resource text and then drops the final two
     * characters. So [a, b] gives the text followed by "a, b".
     */
    private String formFailedAttributeMessage(List<String> failedAtts ,String msg)
    {

        for(String att:failedAtts)
        {
            msg += att + ", ";
        }
        return msg.substring(0 ,msg.length() - 2);
    }

    // Collects the required attributes configured for the given attribute across all lifecycles.
    public List<String> getAllRequiredAttributesForAttribute(String draAtt)
    {
        List<String> ret = new ArrayList<String>();
        List<JSONArray> draRules = new ArrayList<JSONArray>();

        // Only lifecycles known to the process are searched, so rules cached under other names are
        // ignored.
        List<Lifecycle> lcs = ServiceLocator.processService().getProcess().getLifecycles();

        for(Lifecycle lc:lcs)
        {
            JSONArray draRule = draMgr.getDraRulesForALifecycle(lc.getName());
            if(draRule != null)
            {
                draRules.add(draRule);
            }
        }

        for(JSONArray draRule:draRules)
        {
            for(int i = 0;i < draRule.size();i++)
            {
                JSONObject draMetaData = (JSONObject) draRule.get(i);

                if(draAtt.equals(draMetaData.get("attribute_name")))
                {
                    JSONArray attRules = (JSONArray) draMetaData.get("rule");
                    Iterator<?> iterAttRules = attRules.iterator();
                    while(iterAttRules.hasNext())
                    {
                        JSONObject attRule = ((JSONObject) iterAttRules.next());
                        JSONArray attReqAtts = (JSONArray) attRule.get("req_attributes");

                        for(Object reqAtt:attReqAtts.toArray())
                        {
                            // Keeps each required attribute once, in the order first met across
                            // lifecycles and rules.
                            if(!ret.contains(reqAtt))
                                ret.add((String) reqAtt);
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Serializes the rules of every process lifecycle as one flat array in lifecycle order; on a
     * serialization error it returns "[]".
     */
    public String getDraDataAsString()
    {
        String ret = null;
        List<Lifecycle> lcs = null;
        JSONArray data = null;

        lcs = ServiceLocator.processService().getProcess().getLifecycles();
        data = new JSONArray();
        ret = "[]";     
        
        for(Lifecycle lc:lcs)
        {
            data.addAll(draMgr.getDraRulesForALifecycle(lc.getName()));           
        }
        
        
        try
        {
            ret = data.serialize();
        }
        catch(Exception ex)
        {
            log.error("Error while get dra data as string",ex);
            ret = "[]";
        }

        return ret;
    }   
 
}
