package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ConfigFile {
    
    /** Log4J Logger. */
    static final Logger log = Logger.getLogger( ConfigFile.class );
    
    /** The config data for problem reports */
    private volatile Hashtable cfgDataProblem;
    
    /** The config data for task reports */
    private volatile Hashtable cfgDataTask;

    /** The config data for object reports */
    private volatile Hashtable cfgDataObject;
    
    private void addSubreport(int type, String text, String fileName)
        {
        // Each field is the text between an opening tag and its matching closing tag, such as
        // [NAME] and [/NAME].
        String name = StringUtils.extract(text, "[NAME]", "[/NAME]");
        String mainTemplate = StringUtils.extract(text, "[MAIN_TEMPLATE]", "[/MAIN_TEMPLATE]");
        String hdrTemplate = StringUtils.extract(text, "[HDR_TEMPLATE]", "[/HDR_TEMPLATE]");    
        String attrTemplate = StringUtils.extract(text, "[ATTR_TEMPLATE]", "[/ATTR_TEMPLATE]");
        String labelTemplate = StringUtils.extract(text, "[LABEL_TEMPLATE]", "[/LABEL_TEMPLATE]");
        String imgTemplate = StringUtils.extract(text, "[IMG_TEMPLATE]", "[/IMG_TEMPLATE]");
        String groupTemplate = StringUtils.extract(text, "[GROUP_TEMPLATE]", "[/GROUP_TEMPLATE]");
        String autoLabelTemplate = StringUtils.extract(text, "[AUTO_LABEL_TEMPLATE]", "[/AUTO_LABEL_TEMPLATE]");
        String autoAttrTemplate = StringUtils.extract(text, "[AUTO_ATTR_TEMPLATE]", "[/AUTO_ATTR_TEMPLATE]");
        String spanAttrTemplate = StringUtils.extract(text, "[SPAN_ATTR_TEMPLATE]", "[/SPAN_ATTR_TEMPLATE]");
        String ftrTemplate = StringUtils.extract(text, "[FTR_TEMPLATE]", "[/FTR_TEMPLATE]");
        String attrs = StringUtils.extract(text, "[ATTRS]", "[/ATTRS]");
        String groupBy = StringUtils.extract(text, "[GROUP_BY]", "[/GROUP_BY]");
        String sortOrder = StringUtils.extract(text, "[SORT_ORDER]", "[/SORT_ORDER]");
        String customWslet = StringUtils.extract(text, "[CUSTOM_WSLET]", "[/CUSTOM_WSLET]");
        // Only the XML content goes through unescape16; every other field is used exactly as
        // extracted.
        String xmlContent = PTUtility.unescape16(StringUtils.extract(text, "[XML_CONTENT]", "[/XML_CONTENT]"));        
        
        // Type 17 selects problem reports, 18 task reports and 19 object reports; any other type
        // is logged and adds nothing.
        switch(type) {
        case 17: // problem (CR) reports
            if (PTUtility.getDebug()) {
                // Runs only in debug mode and only logs. An existing entry under this name means
                // the report is being replaced; a new name from pt.cfg itself is not logged.
                // Hashtable.get throws NullPointerException on a null key, so name must be
                // non-null here.
                if (this.cfgDataProblem.get(name) != null) 
                    ConfigFile.log.info("CR REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW CR REPORT: " + name);
            }
            // Argument order differs from the extraction order above (the label template comes
            // after the footer), so it must follow the NewSubreport parameter list.
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, 
                    attrs, groupBy, sortOrder, customWslet, xmlContent);
            break;
        case 18: // task reports
            if (PTUtility.getDebug()) {
                if (this.cfgDataTask.get(name) != null)
                    ConfigFile.log.info("TASK REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW TASK REPORT: " + name);
            }
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrs,
                    groupBy, sortOrder, customWslet, xmlContent);
            break;
        case 19: // object reports
            if (PTUtility.getDebug()) {
                if (this.cfgDataObject.get(name) != null)
                    ConfigFile.log.info("OBJECT REPORT REPLACEMENT: " + name);
                else if (fileName.equals("pt.cfg") == false)
                    ConfigFile.log.info("NEW OBJECT REPORT: " + name);
            }
            this.NewSubreport(type, name, mainTemplate, hdrTemplate, attrTemplate, imgTemplate, 
                    groupTemplate, autoAttrTemplate, spanAttrTemplate, ftrTemplate, labelTemplate, autoLabelTemplate, attrs,
                    groupBy, sortOrder, customWslet, xmlContent);
            break;
        default:
            ConfigFile.log.info("ConfigFile: addSubreport: Invalid Type");
            break;
        }
    }
    
    /**
     * Captures the text inside one pair of brackets: "[ATTRS]" gives "ATTRS" and "[/ATTRS]" gives
     * "/ATTRS".
     */
    private static final Pattern CONFIG_TAG_REX = Pattern.compile("\\[([^]]+)\\]");
}
