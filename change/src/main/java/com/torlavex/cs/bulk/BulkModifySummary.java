/*
 * Collects the per-CR outcome of a bulk modify and renders it as plain text, as localized text, or
 * as an HTML page. Callers record each CR with addModifed, passing the attributes that could not
 * be changed (empty when all changed), or with addFailed, passing an error message; the two maps
 * are the only state. format builds localized lines from resource strings and attribute aliases.
 * formatAsHtml splits the outcomes into a success count, warnings for partly modified CRs and
 * errors for failed ones, then merges them into a Velocity template. Entries appear in hash map
 * iteration order, not insertion order.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.velocitytools.PtIncludeTool;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class BulkModifySummary {

    /** @sccs_id @(#) %full_filespec: BulkModifySummary.java,20:java:W#1 % */
    public static final String SCCS_ID = "@(#) %full_filespec: BulkModifySummary.java,20:java:W#1 %";
    
    /**
     * Maps CR id to the attributes that failed to change; an empty list means the CR was fully
     * modified.
     */
    private Map<String, List<String>> modifiedCrids = new HashMap<String, List<String>>();
    /**
     * Maps CR id to the error message for CRs that could not be modified at all.
     */
    private Map<String, String> failedCrids = new HashMap<String, String>();
    

    /**
     * Recording the same crid again replaces its earlier entry.
     */
    public void addModifed(String crid, List<String> failedAttributes) {
        // Non-empty lists are copied into an unmodifiable list, so later changes to the caller's
        // list do not alter the summary.
        List<String> failedAttrs = failedAttributes.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(failedAttributes));
        modifiedCrids.put(crid, failedAttrs);
    }

    public void addFailed(String crid, String errorMessage) {
        failedCrids.put(crid, errorMessage);
    }

    public String toString() {
        StringBuilder ret = new StringBuilder();
        // count carries over into the second loop, so a separator also goes between the last
        // modified CR and the first failed one; two modified and one failed CR give three lines
        // joined by two separators.
        int count = 0;

        for (Iterator i = this.modifiedCrids.keySet().iterator() ; i.hasNext() ; count++) {
            if (count > 0) {
                ret.append(System.getProperty("line.separator"));
            }
            
            String crid = (String) i.next();
            ret.append("modifed CR " + crid);

            List failed = modifiedCrids.get(crid);
            if (!failed.isEmpty()) {
                ret.append("; failed to modify " + failed);
            }
        }

        for (Iterator i = this.failedCrids.keySet().iterator() ; i.hasNext() ; count++) {
            if (count > 0) {
                ret.append(System.getProperty("line.separator"));
            }

            String crid = (String) i.next();
            String error = this.failedCrids.get(crid);
            ret.append("failed to modify CR " + crid + "; " + error);
        }

        return ret.toString();
    }

    /**
     * Returns a copy of the map, so callers cannot add or remove entries; the lists inside are the
     * unmodifiable ones stored by addModifed.
     */
    public Map<String, List<String>> getModifed() {
        return new HashMap<String, List<String>>(this.modifiedCrids);
    }

    public Map<String, String> getFailed() {
        return new HashMap<String, String>(this.failedCrids);
    }

    public static String format(BulkModifySummary summary) {
        StringBuilder ret = new StringBuilder();
        ret.append(formatSuccessfulCrs(summary.getModifed()));

        // The separator is added only when the success part has text, so with no modified CRs the
        // result starts directly with the failure lines.
        if (ret.length() > 0) {
            ret.append(PTUtility.Line_Separator);
        }
        ret.append(formatFailedCrs(summary.getFailed()));
        return ret.toString();
    }
    
    private static String formatFailedCrs(Map failed) {
        StringBuilder ret = new StringBuilder();
        int i =0;

        for (Iterator crids = failed.keySet().iterator(); crids.hasNext(); i++) {
            if (i > 0) {
                ret.append(PTUtility.Line_Separator);
            }

            String crid = (String) crids.next();
            String error = (String) failed.get(crid);
            // Each line is the localized "failedToModifyCrXDueToX" message, filled with the crid
            // and its error text.
            ret.append(PTUtility.getSystemData().getResourceString("failedToModifyCrXDueToX", new Object[]{crid, error}));
        }
        return ret.toString();
    }

    /**
     * Turns attribute names into their aliases, sorts them and joins them with ", "; aliases
     * Severity and Keyword give "Keyword, Severity", and an empty list gives "".
     */
    private static String formatAttributeList(List failedAttributes) {
        StringBuilder ret = new StringBuilder();
        
        List<String> failedAliases = new ArrayList<String>(failedAttributes.size());
        for (Iterator i = failedAttributes.iterator(); i.hasNext();) {
            String attribute = (String) i.next();
            String alias = PTUtility.getSystemData().getAttributeEntry(attribute).getAlias(null);
            failedAliases.add(alias);
        }
        Collections.sort(failedAliases);
        
        Iterator i = failedAliases.iterator();
        // The first alias is appended without a leading comma, so the separator only appears
        // between items.
        if (i.hasNext()) {
            ret.append((String)i.next());
        }
        for (; i.hasNext();) {
            String alias = (String) i.next();
            ret.append(", ").append(alias);
        }
        return ret.toString();
    }

    private static String formatSuccessfulCrs(Map succeeded) {
        StringBuilder ret = new StringBuilder();
        int i = 0;
        for (Iterator crs = succeeded.keySet().iterator(); crs.hasNext(); i++) {
            if (i > 0) {
                ret.append(PTUtility.Line_Separator);
            }

            String crid = (String) crs.next();
            List failedAttributes = (List) succeeded.get(crid);

            // A fully modified CR uses the "modifiedCr" message with the "Problem_Identifier_Abbr"
            // resource and the crid; a partly modified one lists its sorted failed aliases.
            if (failedAttributes.isEmpty()) {
                ret.append(PTUtility.getSystemData().getResourceString("modifiedCr",
                        PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr"), crid));
            }
            else {
                String failedDisplayNames = formatAttributeList(failedAttributes);
                ret.append(PTUtility.getSystemData().getResourceString("crXModifedAttributesXFailed", new Object[]{crid, failedDisplayNames}));
            }
        }
        return ret.toString();
    }

    /**
     * Only CRs with an empty failed-attribute list add to successCount; partly modified CRs become
     * warnings and failed CRs become errors, each with a link to that CR's show form.
     */
    private static void fillContextWithSummary(VelocityContext context, UserInfo user, BulkModifySummary summary) {
        int successCount = 0;
        List warnings = new ArrayList();
        for (Iterator i = summary.getModifed().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            List failedAttributes = (List) entry.getValue();
            if (failedAttributes.isEmpty()) {
                successCount++;
            }
            else {
                String crid = (String) entry.getKey();
                ModifyErrorBean failure = new ModifyErrorBean();
                failure.setCrid(crid);
                failure.setMessage(formatAttributeList(failedAttributes));
                // The show URL gets the user name appended as an escaped user parameter.
                failure.setShowUrl(LinkGenerator.buildCrShowFormUrl(crid, user.getRole(), user.getDatabase(), false) + "&user=" + PTUtility.urlEscape(user.getUser()));          
                warnings.add(failure);
            }
        }
        
        List errors = new ArrayList(summary.getFailed().size());
        for (Iterator i = summary.getFailed().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String crid = (String) entry.getKey();
            ModifyErrorBean failure = new ModifyErrorBean();
            failure.setCrid(crid);
            failure.setMessage((String) entry.getValue());
            failure.setShowUrl(LinkGenerator.buildCrShowFormUrl(crid, user.getRole(), user.getDatabase(), false) + "&user=" + PTUtility.urlEscape(user.getUser()));
            errors.add(failure);
        }

        BulkSummaryBean bulkSummary = new BulkSummaryBean();
        bulkSummary.setSuccessCount(successCount);
        bulkSummary.setErrors(errors);
        bulkSummary.setWarnings(warnings);
        // The template reads everything through the single "summary" key.
        context.put("summary", bulkSummary);
    }

    public static String formatAsHtml(BulkModifySummary summary, UserInfo user) {
        VelocityContext context = new VelocityContext();
        fillContextWithSummary(context, user, summary);

        // The include tool is built from the user's token.
        PtIncludeTool include = new PtIncludeTool(user.getToken());
        context.put("ptIncludeTool", include);
        
        VelocityTool tool = new VelocityTool();
        context.put("tool", tool);
        
        try {
            return VelocityUtils.mergeAsString(context, "user_framework/bulk_modify_summary.vm");
        }
        catch (Exception e) {
            // Any exception from the merge is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
