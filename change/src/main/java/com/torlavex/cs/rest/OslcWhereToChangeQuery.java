/*
 * Turns the comparisons of a parsed OSLC where clause into query text for change requests by
 * overriding visitComparison of the superclass converter. Identifier comparisons become cr("…")
 * terms, and URI values become user, relationship or contributor terms. Boolean state predicates
 * become disjunctions over crstatus, and oslc_cm:closeDate expands into date tests limited to
 * closed states. Everything else goes to the superclass. Attribute types, state definitions and
 * predicate membership come from the CrProcess given at construction, and property names pass
 * through the RenameProperties before URI-valued attributes are looked up.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.queryparser.QueryBuilder;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.DefaultQueryBuilder;
import com.ibm.rational.oslc2.utils.OslcToSynergyQueryGenerator;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Overrides portions of the superclass binding OslcToSynergyQueryConverter behavior for ChangeMgmt-specific rules.
 */
@Version("%full_filespec: OslcWhereToChangeQuery.java,10:java:W#1 %")
public class OslcWhereToChangeQuery
        extends OslcToSynergyQueryGenerator.OslcToSynergyQueryConverter
{

    public OslcWhereToChangeQuery(
        RenameProperties renamer,
        CrProcess process)
    {
        super();
        this.process = process;
        this.renamer = renamer;
    }
    
    /**
     * True when the process defines the attribute with the type date or time.
     */
    protected boolean isDateAttribute(String attribute)
    {
        AttributeDefinition ad = process.getAttributeDef(attribute);
        String type = ad.getType();
        return "date".equals(type) || "time".equals(type);
    }

    protected String renamePropertyForSynergy(String property)
    {
        return renamer.toSynergy(property);
    }
    
    /**
     * The identifier check comes first, so it applies whatever the value's type; URI values are
     * handled before state predicates and close dates.
     */
    @Override
    public QueryBuilder visitComparison(String propName, String op, Object value)
    {
        if ("dcterms:identifier".equals(propName) || "change:problem_number".equals(propName))
        {
            return visitId(op, value);
        }
        // dcterms:contributor is handled before renaming because it maps to several process
        // attributes rather than one.
        if (value instanceof URI)
        {
            if ("dcterms:contributor".equals(propName))
            {
                return visitDcTermsContributor(op, (URI) value);
            }
            propName = renamePropertyForSynergy(propName);
            AttributeDefinition ad = process.getAttributeDef(propName);
            // User attributes compare against the login taken from the URI; remote links and other
            // relationships both become has_ terms.
            if (ad.isUser())
            {
                return visitUser(propName, op, (URI) value);
            }
            if (ad.isRemoteLink())
            {
                return visitRemoteLink(propName, op, (URI) value);
            }
            return visitRelationship(propName, op, (URI)value);
        }
        // A state predicate is rewritten only when its value is Boolean; other values fall through
        // to the later checks.
        if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(propName) && value instanceof Boolean)
        {
            return visitStatePredicate(propName, op, (Boolean) value);
        }
        if ("oslc_cm:closeDate".equals(propName))
        {
            return visitCloseDate(op, value);
        }
        return super.visitComparison(propName, op, value);
    }

    /**
     * The closed date attribute depends on whether the current state of the CR is part of the {@code oslc_cm:closed}
     * state predicate. If so, the a predicate on the attribute that contains the close date is returned. Note that 
     * if there are multiple close date attributes, this method will return a predicate like 
     * 
     * <pre>((date_approved &lt;op&gt; &lt;date&gt; or date_completed &lt;op&gt; &lt;date&gt;) and (crstatus="closed" or crstatus="rejected"))</pre>
     */
    private QueryBuilder visitCloseDate(String op, Object value)
    {
        DefaultQueryBuilder q = new DefaultQueryBuilder();
        
        Date date;
        // A value that is neither a Date nor a String, or a process with no closed states or no
        // closed-date attributes, gives an empty builder.
        if (value instanceof Date)
        {
            date = (Date)value;
        }
        else if (value instanceof String)
        {
            date = DateUtils.fromAnyXsdDateOrTime((String) value);
        }
        else
        {
            return q;
        }
        
        List<String> closedDateAttrs = process.getClosedStatePredicateDateAttributes();
        Collection<StateDefinition> closedStates = process.getStateDefsForPredicate("oslc_cm:closed");
        if (closedStates.isEmpty() || closedDateAttrs.isEmpty())
        {
            return q;
        }
        boolean notFirst = false;
        q.append("((");
        for (String da : closedDateAttrs)
        {
            if (notFirst)
            {
                q.append(" or ");
            }
            else
            {
                notFirst = true;
            }
            // Each date test goes through the superclass, so date formatting follows its rules.
            q.append(super.visitComparison(da, op, date));
        }
        q.append(") and (");
        
        notFirst = false;
        for (StateDefinition sd : closedStates)
        {
            if (notFirst)
            {
                q.append(" or ");
            }
            else
            {
                notFirst = true;
            }
            q.append(super.visitComparison("crstatus", "=", sd.getName()));
        }
        q.append("))");
        
        return q;
    }

    private QueryBuilder visitStatePredicate(String propName, String op, boolean value)
    {
        // The XOR chooses the complement in two cases: for "=" with false and "!=" with true, the
        // query matches states outside the predicate; for "=" with true and "!=" with false, it
        // matches the predicate's own states.
        boolean useNegation = op.equals("!=") ^ !value;
        DefaultQueryBuilder q = new DefaultQueryBuilder();
        Collection<StateDefinition> states;
        if (useNegation)
        {
            // The complement is built in a copy, so the process's own collection is left
            // unchanged.
            states = Generic.hashSet(process.getAllStateDefs());
            states.removeAll(process.getStateDefsForPredicate(propName));
        }
        else
        {
            states = process.getStateDefsForPredicate(propName);
        }
        boolean notFirst = false;
        // For states a and b this builds (crstatus="a" or crstatus="b").
        for (StateDefinition sd : states)
        {
            if (notFirst)
            {
                q.append(" or ");
            }
            else
            {
                q.append("(");
                notFirst = true;
            }
            q.append("crstatus=\"");
            q.append(sd.getName());
            q.append("\"");
        }
        if (q.toString().isEmpty())
        {
            // No states to match on; fall back to a query on all problems
            q.append("cvtype=\"problem\"");
        }
        else
        {
            // The opening parenthesis is written only with the first state, so the closing one is
            // added only when something was written.
            q.append(")");
        }
        return q;
    }
    private QueryBuilder visitRemoteLink(String propName, String op, URI ref)
    {
        return visitRelationship(propName, op, ref);
    }
    /**
     * Returns the last segment of the raw path, percent-decoded as UTF-8; for example,
     * /users/j%20doe/ gives "j doe". A path made only of slashes splits into no segments and gives
     * null.
     */
    private static String lastComponent(URI ref)
    {
        // Splitting the raw path keeps an encoded slash (%2F) inside one segment.
        String p = ref.getRawPath(); // We need uri encoded value
        String[] segments = p.split("/");
        if (segments.length == 0)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(segments[segments.length-1], "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            return URLDecoder.decode(segments[segments.length-1]);
        }
   }
    
    /**
     * Builds has_<property>(cr("<tag>")), with "not " in front for "!="; every other operator is
     * treated as equality. For example, associated_task with …/task/42 gives
     * has_associated_task(cr("42")).
     */
    private QueryBuilder visitRelationship(String propName, String op, URI ref)
    {
        DefaultQueryBuilder q = new DefaultQueryBuilder();
        String tagName = lastComponent(ref);
        if (tagName == null)
        {
            return new DefaultQueryBuilder();
        }
        if ("!=".equals(op))
        {
            q.append("not ");
        }
        q.append("has_");
        q.append(propName);
        q.append("(");
        cr(tagName, q);
        q.append(")");
        
        return q;
    }
    /**
     * A URI with no usable segment gives an empty builder; otherwise the login is compared as a
     * plain string by the superclass.
     */
    private QueryBuilder visitUser(String propName, String op, URI ref)
    {
        String login = lastComponent(ref);
        if (login == null)
        {
            return new DefaultQueryBuilder();
        }
        
        return super.visitComparison(propName, op, login);
    }
    /**
     * Uses the comma-separated dcterms_contributors setting, resolver,assignee by default, to
     * build (resolver op user or assignee op user). Each term goes back through visitComparison
     * with a String value, so it reaches the superclass.
     */
    private QueryBuilder visitDcTermsContributor(String op, URI ref)
    {
        DefaultQueryBuilder q = new DefaultQueryBuilder();
        String user = lastComponent(ref);
        String[] fields = ServiceLocator.appSettings().getString("dcterms_contributors", "resolver,assignee").split("\\s*,\\s*");
        if (user == null || fields.length == 0)
        {
            return q;
        }
        boolean notFirst = false;
        q.append("(");
        for (String f : fields)
        {
            if (notFirst)
            {
                q.append(" or ");
            }
            else
            {
                notFirst = true;
            }
            q.append(visitComparison(f, op, user));
        }
        q.append(")");      
        return q;      
    }
    
    /**
     * An identifier containing a double quote is rejected because it would end the quoted literal
     * early.
     */
    private static void cr(String tagName, DefaultQueryBuilder q)
    {
        if (tagName.indexOf('"') >= 0)
        {
            throw new IllegalArgumentException("Invalid change request identifier");
        }
        q.append("cr(\"");
        q.append(tagName);
        q.append("\")");
    }
    /**
     * The value's toString is the identifier; "!=" adds "not ", and every other operator is
     * treated as equality.
     */
    private QueryBuilder visitId(String op, Object value)
    {
        DefaultQueryBuilder q = new DefaultQueryBuilder();
        if (op.equals("!="))
        {
            q.append("not ");
        }
        cr(value.toString(), q);
        return q;
    }
    private final CrProcess process;
    private final RenameProperties renamer;
}
