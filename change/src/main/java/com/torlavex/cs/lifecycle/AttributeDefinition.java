package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The definition of an attribute. Attributes are essentially any field defined
 * in the process database. Attributes can be one of the following:
 * <ul>
 * <li>simple: a plain text string or number. This also includes date fields.
 * <li>database field: a field from a table in the process database
 * <li>path list: a list of file paths
 * <li>relation: a relationship to a single other CR
 * </ul>
 */
public class AttributeDefinition implements Comparable<AttributeDefinition>, Named
{
  public static final String SCCS_ID = "@(#) %full_filespec: AttributeDefinition.java,19:java:W#1 %";

  /**
   * Used to build a new instance of this class.
   */
  public static class Builder
  {
    /**
     * The name is the only required value. It alone drives hashCode and compareTo, and it is the
     * first field equals compares.
     */
    private final String name;

    private boolean synthetic;

    /**
     * Type has no default and stays null unless set. Because equals and isDate call methods on it,
     * every build should set a type.
     */
    private String type;

    /**
     * String settings default to "" so equals can compare them without a null check; passing null
     * to a setter undoes that.
     */
    private String webType = "";

    private String alias = "";

    private String description = "";

    /**
     * The constructor copies whatever list is set here, so later changes to that list do not reach
     * the built definition. A null list makes the copy throw NullPointerException.
     */
    private List<String> dependents = Collections.emptyList();

    private String preTrigger = "";

    private String postTrigger = "";

    /**
     * False unless set, like the other boolean settings.
     */
    private boolean postModifyOnlyTrigger;

    private String preRelationTriggerType = "";

    private String postRelationTriggerType = "";

    private boolean queryAttribute;

    private boolean reportAttribute;

    private String iconName = "";

    private boolean enabledInBrowseQueries;

    /**
     * Creates a new {@link Builder}.
     *
     * @param name the name of the attribute, which should be unique.
     */
    public Builder(String name)
    {
      this.name = name;
    }

    /**
     * Synthetic attributes include records and fields that are not really in
     * the ccm_db, but rather exist when treating the process like a record.
     */
    public Builder synthetic(boolean isSynthetic)
    {
      this.synthetic = isSynthetic;
      return this;
    }

    /**
     * Sets the type of the attribute. Possible values include the
     * constants defined for <code>ProcessTableDef</code>, and
     * "simple".
     *
     * @param type
     * @return
     */
    public Builder type(String type)
    {
      this.type = type;
      return this;
    }

    /**
     * Sets the web type of the attribute, which is used on forms to define HTML
     * elements. For example, a date attribute web type might be
     * <tt>CCM_DATE</tt>, which produces a text field where the user can click
     * and open a data picker.
     *
     * @param webType
     * @return
     */
    public Builder webType(String webType)
    {
      this.webType = webType;
      return this;
    }

    /**
     * Sets an alias used in place of the name when this attribute is displayed
     * on a form.
     *
     * @param alias
     * @return
     */
    public Builder alias(String alias)
    {
      this.alias = alias;
      return this;
    }

    /**
     * Sets the description of this attribute, which might be displayed in a
     * form.
     *
     * @param description
     * @return
     */
    public Builder description(String description)
    {
      this.description = description;
      return this;
    }

    /**
     * Sets any dependent attributes that should be dealt with when this
     * attribute changes in a trigger or in a form.
     *
     * @param dependents
     * @return
     */
    public Builder dependents(List<String> dependents)
    {
      this.dependents = dependents;
      return this;
    }

    /**
     * Sets an ACL that is checked to see if this attribute can changed. This
     * ACL is checked from within a trigger program.
     *
     * @param preTrigger
     * @return
     */
    public Builder preTrigger(String preTrigger)
    {
      this.preTrigger = preTrigger;
      return this;
    }

    /**
     * Sets an ACL that is invoked after any modification to this attribute. The
     * ACL definition is a group of triggers that are to be executed when this
     * attribute is modified. This ACL is applied from within a trigger program.
     *
     * @param postTrigger
     * @return
     */
    public Builder postTrigger(String postTrigger)
    {
      this.postTrigger = postTrigger;
      return this;
    }

    /**
     * Sets whether or not the {@link #postTrigger(String)} only executes when
     * a value is modified. Otherwise, the {@link #postTrigger(String)} will be
     * run if the value is modified to the same value it originally was.
     *
     * @param postModifyOnlyTrigger
     * @return
     */
    public Builder postModifyOnlyTrigger(boolean postModifyOnlyTrigger)
    {
      this.postModifyOnlyTrigger = postModifyOnlyTrigger;
      return this;
    }

    /**
     * Sets the trigger ACL that is executed <b>before</b> this attribute is
     * deleted or inserted.
     *
     * @param preRelationTriggerType
     * @return
     */
    public Builder preRelationTriggerType(String preRelationTriggerType)
    {
      this.preRelationTriggerType = preRelationTriggerType;
      return this;
    }

    /**
     * Sets the trigger ACL that is executed <b>after</b> this attribute is
     * deleted or inserted.
     *
     * @param postRelationTriggerType
     * @return
     */
    public Builder postRelationTriggerType(String postRelationTriggerType)
    {
      this.postRelationTriggerType = postRelationTriggerType;
      return this;
    }

    /**
     * Sets whether this attribute is to be used when searching CRs. When a query
     * is created in ChangeSynergy Web, available attributes are populated from
     * this value.
     *
     * @param queryAttribute
     * @return
     */
    public Builder queryAttribute(boolean queryAttribute)
    {
      this.queryAttribute = queryAttribute;
      return this;
    }

    /**
     * Sets whether this attribute is to be used on reports that are generated
     * from the ChangeSynergy Web UI.
     *
     * @param reportAttribute
     * @return
     */
    public Builder reportAttribute(boolean reportAttribute)
    {
      this.reportAttribute = reportAttribute;
      return this;
    }

    /**
     * Sets the relative path of the icon that is associated with this
     * attribute. The path is relative to the context path of the active web
     * application.
     *
     * @param iconName
     * @return
     */
    public Builder iconName(String iconName)
    {
      this.iconName = iconName;
      return this;
    }

    /**
     * Sets whether this attribute can be used as a column in query results.
     *
     * @param enabledInBrowseQueries
     * @return
     */
    public Builder enabledInBrowseQueries(boolean enabledInBrowseQueries)
    {
      this.enabledInBrowseQueries = enabledInBrowseQueries;
      return this;
    }

    /**
     * Builds a new instance of {@link AttributeDefinition} based
     * on the current settings.
     *
     * @return
     */
    public AttributeDefinition build()
    {
      // Arguments follow the constructor's parameter order, not the field order. Several
      // neighbouring parameters share a type, so a swapped pair still compiles.
      return new AttributeDefinition(
        name,
        alias,
        type,
        webType,
        description,
        dependents,
        postTrigger,
        postModifyOnlyTrigger,
        postRelationTriggerType,
        queryAttribute,
        reportAttribute,
        iconName,
        enabledInBrowseQueries,
        synthetic,
        preTrigger,
        preRelationTriggerType);
    }
  }

  private final String name;

  private final String type;

  private final String webType;

  private final String alias;

  private final String description;

  private final List<String> dependents;

  private final String preTrigger;

  private final String postTrigger;

  private final String preRelationTriggerType;

  private final boolean postModifyOnlyTrigger;

  private final String postRelationTriggerType;

  private final boolean queryAttribute;

  private final boolean reportAttribute;

  private final String iconName;

  private final boolean enabledInBrowseQueries;

  private final boolean synthetic;

  /**
   * Creates a new instance of {@link AttributeDefinition} given all sixteen
   * parameters.
   *
   * @param name the name of the attribute, which should be unique.
   * @param alias an alias used in place of the name when this attribute is displayed on a form.
   * @param type the type of the attribute. Possible values include the constants defined for <code>ProcessTableDef</code>, and "simple".
   * @param webType the web type of the attribute, which is used on forms to define HTML elements.
   * @param description the description of this attribute, which might be displayed in a form.
   * @param dependents any dependent attributes that should be dealt with when this attribute changes in a trigger or in a form.
   * @param postTrigger sets an ACL that is invoked after any modification to this attribute.
   * @param postModifyOnlyTrigger whether or not the {@link Builder#postTrigger(String)} only executes when a value is modified.
   * @param postRelationTriggerType the trigger ACL that is executed <b>after</b> this attribute is deleted or inserted.
   * @param queryAttribute whether this attribute is to be used when searching CRs.
   * @param reportAttribute whether this attribute is to be used on reports that are generated from the ChangeSynergy Web UI.
   * @param iconName the relative path of the icon that is associated with this attribute.
   * @param enabledInBrowseQueries whether this attribute can be used as a column in query results.
   * @param synthetic synthetic attributes include records and fields that are not really in the ccm_db, but rather exist when treating the process like a record.
   * @param preTrigger an ACL that is checked to see if this attribute can changed.
   * @param preRelationTriggerType the trigger ACL that is executed <b>before</b> this attribute is deleted or inserted.
   */
  public AttributeDefinition(String name, String alias, String type, String webType, String description,
    List<String> dependents, String postTrigger, boolean postModifyOnlyTrigger,
    String postRelationTriggerType, boolean queryAttribute, boolean reportAttribute, String iconName,
    boolean enabledInBrowseQueries, boolean synthetic,  String preTrigger, String preRelationTriggerType)
  {
    // Values are stored as given, and only the dependents list is copied. Callers that bypass the
    // Builder get no "" defaults for null strings.
    this.name = name;
    this.alias = alias;
    this.type = type;
    this.webType = webType;
    this.description = description;
    // The list is copied and wrapped read-only, so getDependents cannot be used to change it. A
    // null list throws NullPointerException here.
    this.dependents = Collections.unmodifiableList(new ArrayList<String>(dependents));
    this.preTrigger = preTrigger;
    this.postTrigger = postTrigger;
    this.preRelationTriggerType = preRelationTriggerType;
    this.postModifyOnlyTrigger = postModifyOnlyTrigger;
    this.postRelationTriggerType = postRelationTriggerType;
    this.queryAttribute = queryAttribute;
    this.reportAttribute = reportAttribute;
    this.iconName = iconName;
    this.enabledInBrowseQueries = enabledInBrowseQueries;
    this.synthetic = synthetic;
  }

  /**
   * Synthetic fields are those that do not exist in the database.
   *
   * @return true if this attribute is virtual, not a part of the database
   */
  public boolean isSynthetic()
  {
    return synthetic;
  }

  public String getAlias()
  {
    return alias;
  }

  public List<String> getDependents()
  {
    return dependents;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String getType()
  {
    return type;
  }

  public String getWebType()
  {
    return webType;
  }

  public String getPreTrigger()
  {
    return preTrigger;
  }

  public String getPostTrigger()
  {
    return postTrigger;
  }

  public boolean isPostModifyOnlyTrigger()
  {
    return postModifyOnlyTrigger;
  }

  public String getPreRelationTriggerType()
  {
    return preRelationTriggerType;
  }

  public String getPostRelationTriggerType()
  {
    return postRelationTriggerType;
  }

  public boolean isQueryAttribute()
  {
    return queryAttribute;
  }

  public boolean isReportAttribute()
  {
    return reportAttribute;
  }

  public String getIconName()
  {
    // A null or empty name, including the Builder's default "", falls back to the default icon.
    return (iconName == null || iconName.isEmpty()) ? "built-in/default.gif" : iconName;
  }

  /**
   * Computes the hash code from the attribute name.
   *
   * @see #name
   */
  @Override
  public int hashCode()
  {
    // Hashing on the name alone stays consistent with equals, because equal definitions always
    // have equal names.
    return name.hashCode();
  }

  /**
   * Tests for equality based on the following fields:
   * <ul>
   * <li>{@link #name}
   * <li>{@link #alias}
   * <li>{@link #dependents}
   * <li>{@link #postModifyOnlyTrigger}
   * <li>{@link #postRelationTriggerType}
   * <li>{@link #postTrigger}
   * <li>{@link #type}
   * <li>{@link #webType}
   * </ul>
   */
  @Override
  public boolean equals(Object obj)
  {
    // This also rejects null, since instanceof is false for null.
    if (!(obj instanceof AttributeDefinition))
      return false;

    AttributeDefinition that = (AttributeDefinition) obj;
    // The name, alias, dependents, postRelationTriggerType, postTrigger, type and webType of this
    // object must be non-null, or this throws NullPointerException. The description, pre-triggers,
    // icon, synthetic flag and query, report and browse flags are ignored.
    return name.equals(that.name) &&
      alias.equals(that.alias) &&
      dependents.equals(that.dependents) &&
      postModifyOnlyTrigger == that.postModifyOnlyTrigger &&
      postRelationTriggerType.equals(that.postRelationTriggerType) &&
      postTrigger.equals(that.postTrigger) &&
      type.equals(that.type) &&
      webType.equals(that.webType);
  }

  /**
   * Compares this object to another based on the attribute names.
   *
   * @see #name
   */
  public int compareTo(AttributeDefinition that)
  {
    // Ordering uses the name only. Two definitions with the same name but a different alias
    // compare as 0 while not being equal, so a sorted set keeps only one of them.
    return name.compareTo(that.name);
  }

  /**
   * Returns the name of the attribute.
   */
  @Override
  public String toString()
  {
    return name;
  }

  public boolean isEnabledInBrowseQueries()
  {
    return enabledInBrowseQueries;
  }

  /**
   * Determines whether the attribute type is date.
   *
   * @return
   */
  public boolean isDate()
  {
    // The match is exact and case-sensitive, and type must be non-null.
    return type.equals("time") ||
      type.equals("date");
  }

  /**
   * Determines whether the attribute type is relation.
   * <p>A relation will have one of the following values:
   * <ul>
   * <li>child
   * <li>sibling
   * <li>CCM_RELATION
   * </ul>
   * @return
   */
  public boolean isRelationship()
  {
    // Either the type or the web type can mark a relation. Calling equals on the literals keeps
    // this working when either is null.
    return "child".equals(type) ||
      "sibling".equals(type) ||
      "CCM_RELATION".equals(webType);
  }

  /**
   * Matched by web type only.
   */
  public boolean isRemoteLink()
  {
    return "OSLC_LINK".equals(webType);
  }

  /**
   * Determines whether the attribute type is user.
   * <p>A user will have one of the following values:
   * <ul>
   * <li>owner
   * <li>CCM_USER
   * </ul>
   * @return
   */
  public boolean isUser()
  {
    // This tests the attribute name, not its type, for "owner".
    return "owner".equals(name) ||
      "CCM_USER".equals(webType);
  }

}
