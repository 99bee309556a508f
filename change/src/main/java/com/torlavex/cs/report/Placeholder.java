/*
 * Describes one named input slot of a report query. A placeholder's visible pseudonym is derived
 * from the digits in its internal name when it is built, and that name cannot change afterwards. A
 * placeholder is either typed (string, date or listbox) or tied to a system attribute. When it is
 * tied to an attribute, the attribute's alias serves as the label and the attribute's web type
 * decides whether it is a user attribute. Listbox choices are kept as a private read-only copy.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Placeholder {
    public static final String SCCS_ID = "@(#) %full_filespec: Placeholder.java,12:java:W#1 %";

    public static final String  TYPE_STRING  = "CCM_STRING";
    public static final String  TYPE_DATE    = "CCM_DATE";
    public static final String  TYPE_LISTBOX = "CCM_LISTBOX";

    private final String        name;
    private final String        pseudonym;
    private       String        label;

    /**
     * When true, attributeOrType holds an attribute name rather than one of the TYPE constants.
     */
    private       boolean       attributeBased   = false;
    /** one of the TYPE* constants or an attribute name */
    private       String        attributeOrType  = TYPE_STRING;
    /**
     * Starts as the shared immutable empty list, so a placeholder with no listbox values reports
     * an empty list, not null.
     */
    private       List          listboxValues    = Collections.EMPTY_LIST;

    /**
     * Matches the first run of one or more digits in a placeholder name.
     */
    private static Pattern pattern = Pattern.compile( "(\\d+)" );

    public Placeholder( String name )
    {
        this.name = name;
        // Computed eagerly, so a name containing no digit makes the constructor throw
        // IllegalArgumentException.
        this.pseudonym = generatePseudonym( name );
    }

    /** turn internal-facing name into external-facing name */
    private static String generatePseudonym( String param_name )
    {
        // Only the first digit run counts, so "p12x3" gives "placeholder_12".
        Matcher m = pattern.matcher( param_name );
        if ( m.find() ) { 
            return "placeholder_" + m.group();
        } else {
            throw new IllegalArgumentException( "Unexpected format for placeholder name: " + param_name );
        }
    }

    public boolean isAttributeBased()    { return attributeBased; }
    public void setAttributeBased( boolean flag )
    {
        attributeBased = flag;
    }

    /** may return a type rather than an attribute */
    public String getAttributeOrType()  { return attributeOrType; }
    public void setAttributeOrType( String p_value )
    {
        attributeOrType = p_value;
    }

    public String getLabel() {
        // An explicit label always wins; the attribute alias is looked up on every call only while
        // no label is set.
        if ( attributeBased && null == label ) {
            return getAttributeLabel( attributeOrType );
        }
        return label;
    }

    protected String getAttributeLabel( String p_attribyut )
    {
        AttributeEntry attrEnt = PTUtility.getSystemData().getAttributeEntry( p_attribyut );
        // An attribute unknown to the system data falls back to its raw name as the label.
        return ( attrEnt == null ? p_attribyut : attrEnt.getAlias( null ) );
    }

    public void setLabel( String p_label )
    {
        label = p_label;
    }

    public String getName() { return name; }

    public String getPseudonymn() {
        return pseudonym;
    }

    public List getListboxValues()  { return listboxValues; }
    public void setListboxValues( List p_listboxValues )
    {
        // Copies the argument before wrapping it, so later changes to the caller's list do not
        // show here; a null argument throws from the ArrayList constructor.
        listboxValues = Collections.unmodifiableList( new ArrayList<String>( p_listboxValues ) );
    }

    public boolean isUserAttribute() {
        if ( isAttributeBased() ) {
            String attrOrType = getAttributeOrType();
            AttributeEntry attrEnt = PTUtility.getSystemData().getAttributeEntry( attrOrType );
            // Only an attribute-based placeholder whose attribute exists and has the CCM_USER web
            // type counts as a user attribute.
            return ( attrEnt != null && attrEnt.webTypeEquals( "CCM_USER" ) );
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "{name: " + getName() + ", pseudonym: " + getPseudonymn() + ", label: " + getLabel() + ", attributeOrType: " + getAttributeOrType() + ", isAttribute: " + isAttributeBased() + ", listboxValues: " + getListboxValues() + "}";
    }
}
