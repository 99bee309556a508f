package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.scripting.ScriptLauncher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * WSLET used to run a script.
 * 
 * This WSLET expects a parameter named <tt>SCRIPT_NAME</tt> which names the script in the scripts directory.  All
 * other parameters are passed to the script as <tt>args</tt>.  Parameters whose name starts with '%' are
 * looked up in the context data (a debug message is written for those not found).  The script's
 * <tt>returnValue</tt> bean is returned as the WSLET output.
 * 
 * Examples:
 * <ul>
 * <li> &lt;&#33;-- WSLET CODE=RunBsfScript SCRIPT_NAME=dcmTest --&gt;
 * </ul>
 */

@Version("%full_filespec: RunBsfScript.java,2:java:W#1 %")
public class RunBsfScript extends Wslet
{
    static final Logger log = Logger.getLogger(RunBsfScript.class);

    /*
     * WSLET parameters
     */
    private static final String SCRIPT_NAME = "SCRIPT_NAME";

    private ContextData m_contextData;
    
    public RunBsfScript()
    {
    }

    protected String doRun() throws WsletException 
    {
        String retValue;
        // Errors are reported through the PT_ERROR global and signalled by returning null, so this
        // global must be present.
        PTError ptError = (PTError)this.getGlobalParam("PT_ERROR");
        
        m_contextData = (ContextData)this.getGlobalParam("CONTEXT_DATA");
        // Empty context data is treated as absent. '%' parameters are then dropped without the
        // debug message.
        if (m_contextData != null && m_contextData.size() == 0)
        {
            m_contextData = null; 
        }
        
        String scriptName = (String)this.getLocalParam(SCRIPT_NAME);
        if ( scriptName == null )
        {
            ptError.setGeneralError("RunBsfScript WSLET is missing the 'SCRIPT_NAME' parameter.");
            return null;
        } else
        {
            // SCRIPT_NAME must be removed before getScriptArgs runs, or it would be passed to the
            // script as an ordinary argument.
            this.removeLocalParam(SCRIPT_NAME);
        }
        
        Map scriptArgs = getScriptArgs();
        
        String token = (String)this.getGlobalParam("token");
        UserInfo userInfo = null;
        
        // Without a token no "user" bean is registered. A token that fails to resolve aborts the
        // run.
        if (token != null) {
            try {
                userInfo = (new CcmApi()).GetActiveUserInfo(token);
            } catch (CcmApiException e)
            {
                ptError.appendMessage("Invalid Token Identifier");
                ptError.setGeneralError();
                return null;
            }
        }

        // Start up the script engine
        ScriptLauncher scriptLauncher = new ScriptLauncher();
        
        scriptLauncher.registerBean("api", ServiceLocator.changeTriggerApi());
        scriptLauncher.registerBean("args", scriptArgs);
        if (userInfo != null) {
            scriptLauncher.registerBean("user", new User(userInfo));
        }
        
        // Run the script
        try
        {
            scriptLauncher.executeScript(PTUtility.getScriptsDir(), scriptName);
        } catch (Exception exc)
        {
            log.error("Failure while executing RunBsfScript: " + scriptName, exc);
            ptError.setGeneralError(exc.getLocalizedMessage());
            return null;
        }

        // The script must leave a String in "returnValue", or the cast fails. If the bean is
        // absent, the output is an empty string.
        String returnValue = (String)scriptLauncher.lookupBean("returnValue");
        if ( returnValue == null )
        {	
            retValue = "";
        } else
        {	
            retValue = returnValue;
        }

        return retValue;
    }
    
    /**
     * Builds the script arguments from the remaining local parameters. Values go into a Hashtable,
     * which rejects null values, so a missing value becomes "".
     */
    private Map<String, String> getScriptArgs()
    {
        Map map = new Hashtable();
        
        for (String key : (Set<String>)getLocalParams().keySet())
        {
            // A key of just "%" is passed through as an ordinary parameter. Longer '%' keys are
            // resolved from context data and stored without the '%'.
            if ( key.startsWith("%") && key.length() > 1 )
            {
                String tmpKey = key.substring(1);
                // With no context data, '%' keys are skipped entirely.
                if (m_contextData != null)
                {	// try to lookup context data for the key
                    FormAttribute attr = m_contextData.getContextDataAttribute(tmpKey);
                    if ( attr != null )
                    {	// found it
                        if (attr.getValue() != null )
                        {
                            map.put(tmpKey, attr.getValue());
                        } else
                        {
                            map.put(tmpKey, "");
                        }
                    } else
                    {	// did not find it
                        log.debug("RunBsfScript failed to find context data for: " + tmpKey );
                    }
                }
            } else
            {
                String tmpValue = (String)this.getLocalParam(key);
                if ( tmpValue == null )
                {
                    map.put(key, "");
                } else
                {
                    map.put(key, tmpValue);
                }
            }
        }
        return map;
    }
}
