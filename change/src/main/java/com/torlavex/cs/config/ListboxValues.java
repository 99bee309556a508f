/*
 * Builds the choices shown in listboxes and value listboxes as NameValueBean lists. Configuration
 * comes from the system data for the user's token, and an unknown name or a fatal error becomes an
 * IllegalArgumentException. A listbox whose external setting is empty is built from its locally
 * defined values, led by a default entry whose value is null. Otherwise the values come from
 * ListBoxValuesCache, and any value equal to the default text becomes an entry with a null value.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListboxValues 
{
    public static final String SCCS_ID = "@(#) %full_filespec: ListboxValues.java,5:java:W#1 %";
    
    //Get the listbox values as a List of NameValueBeans
    public List<NameValueBean> getListboxEntries(UserInfo userinfo, String listboxName) 
    {
        ConfigEntry configEntry = getListboxConfig(userinfo, listboxName);
        if (configEntry.getExternal().length() == 0) 
        {
            return getLocalListboxOrValueListboxEntries(userinfo, configEntry);
        } 
        else 
        {
            return getExternalListboxEntries(userinfo, listboxName);
        }
    }    
    
    //Get the ValueListbox values as a list of NameValueBeans
    public List<NameValueBean> getValueListboxEntries(UserInfo userinfo, String listboxName) 
    {
        ConfigEntry configEntry = getValueListboxConfig(userinfo, listboxName);
        return getLocalListboxOrValueListboxEntries(userinfo, configEntry);
    }
    
    protected ConfigEntry getListboxConfig(UserInfo userinfo, String listboxName) 
    {
        PTError ptError = new PTError();
        // A null entry and a fatal error recorded in ptError are treated alike, as an unknown
        // listbox.
        ConfigEntry configEntry = PTUtility.getSystemData().GetListBoxItem( listboxName, userinfo.getToken(), 0, ptError);
        if (configEntry == null || ptError.isFatalError()) 
        {
            throw new IllegalArgumentException(PTUtility.getStringProvider().getResourceString("unknownListboxX", listboxName));
        }
        return configEntry;
    }
    
    protected ConfigEntry getValueListboxConfig(UserInfo userinfo, String listboxName) 
    {
        PTError ptError = new PTError();
        ConfigEntry configEntry = PTUtility.getSystemData().GetValueListBoxItem( listboxName, userinfo.getToken(), ptError);
        if (configEntry == null || ptError.isFatalError()) 
        {
            throw new IllegalArgumentException(PTUtility.getStringProvider().getResourceString("unknownValueListboxX", listboxName));
        }
        return configEntry;
    }
    
    /**
     * Builds the list of possible values for a ValueListbox or for a Listbox
     * that is defined locally to the system.
     */
    private List<NameValueBean> getLocalListboxOrValueListboxEntries(UserInfo userinfo, ConfigEntry configEntry) 
    {
        final List<NameValueBean> items = new ArrayList<NameValueBean>();
        final String defaultValue = getDefaultText();
        // The default entry heads every local list except the one named created_in, which lists
        // only its real values.
        if (!configEntry.GetName().equals("created_in")) 
        {
            items.add(new NameValueBean(defaultValue, null));
        }
        // Values are read for the user's database, while labels are read by index alone.
        int size = configEntry.SizeValues(userinfo.getDatabase());
        for (int i = 0; i < size; ++i) 
        {
            
            String value = configEntry.GetValuebyIndex(userinfo.getDatabase(), i);
            String label = configEntry.GetLabelbyIndex(i);
            // A missing label falls back to the value, so value High with an empty label shows as
            // High.
            if (label == null || label.length() == 0)
            {
                label = value;
            }
            // A value equal to the default text is skipped, since the default entry was already
            // added, or left out on purpose for created_in.
            if (!value.equals(defaultValue))
            {
                items.add(new NameValueBean(label, value));
            }
        }
        return items;
    }
    
    private List<NameValueBean> getExternalListboxEntries(UserInfo userinfo, String listboxName) 
    {
        return convertValuesToEntries(ListBoxValuesCache.getInstance().getListboxValues(listboxName, userinfo.getDatabase()));
    }

    private List<NameValueBean> convertValuesToEntries(List<String> values) 
    {
        final String defaultValue = getDefaultText();
        List<NameValueBean> list = new ArrayList<NameValueBean>(values.size());
        for (final String value : values) 
        {
            // External values keep their order, and the default text becomes an entry with a null
            // value: a list [D, A], where D is the default text, gives (D, null) and (A, A).
            if (value.equals(defaultValue)) 
            {
                list.add(new NameValueBean(defaultValue, null));
            } 
            else 
            {
                list.add(new NameValueBean(value, value));
            }
        }
        return list;
    }
    
    /**
     * Protected, like the two config lookups, so a subclass can replace it.
     */
    protected String getDefaultText() 
    {
        return PTUtility.getSystemData().GetListboxDefault();
    }

    // Get the listbox values as a List of NameValueBeans
    public List<NameValueBean> getListboxEntriesIgnoreAncestors( UserInfo userinfo, String listboxName) 
    {
        ConfigEntry configEntry = getListboxConfig(userinfo, listboxName);
        // Differs from getListboxEntries only for external listboxes: the cache is queried with
        // the user, SHOW and an empty list, and any exception yields an empty list instead of
        // propagating.
        if (configEntry.getExternal().length() == 0) 
        {
            return getLocalListboxOrValueListboxEntries(userinfo, configEntry);
        } 
        else 
        {
            List<String> values;
            try 
            {
                values = ListBoxValuesCache.getInstance().getListboxValues(listboxName, userinfo, "SHOW", Collections.EMPTY_LIST);
            } 
            catch (final Exception e) 
            {
                values = new ArrayList<String>();
            }
            return convertValuesToEntries(values);
        }
    }
}
