package com.torlavex.cs.lifecycle;

/**
 * Defines how an attribute is presented in an HTML form:
 * the name of the attribute and its constraint.
 */
public class AttributeFormat
{
  public static final String SCCS_ID = "@(#) %full_filespec: AttributeFormat.java,2:java:W#1 %";

  public static enum Constraint
  {
    OPTIONAL,
    REQUIRED,
    READ_ONLY
  }

  /**
   * Both values are stored as passed, with no null check.
   */
  private final String attributeName;
  private final Constraint constraint;
  
  public AttributeFormat(String attributeName, Constraint constraint)
  {
    this.attributeName = attributeName;
    this.constraint = constraint;
  }

  public String getAttributeName()
  {
    return attributeName;
  }

  public Constraint getConstraint()
  {
    return constraint;
  }

}
