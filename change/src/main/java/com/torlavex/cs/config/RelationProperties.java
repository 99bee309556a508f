/*
 * Mutable holder for a relation's name, internal definition and type, each settable after
 * construction.
 */
package com.torlavex.cs.config;

public class RelationProperties {
    private String RelationName;    // The name or alias of the relation
    private int RelationType;        // The relation type
    private String RelationDef;        // The internal relation definition
    
    /**
     * Defaults are empty strings and type -1, so a freshly built instance has no null fields.
     */
    public RelationProperties() {
        RelationName = "";
        RelationType = -1;
        RelationDef = "";
    }
    /**
     * The arguments come in the order name, definition, type, which differs from the order the
     * fields are declared.
     */
    public RelationProperties(String name, String definition, int type) {
        RelationName = name;
        RelationDef = definition;
        RelationType = type;
    }
    /**
     * Returns a new instance holding the same three values; the strings are shared because strings
     * cannot be changed.
     */
    public RelationProperties CopyRelation() {
        return new RelationProperties(GetRelationName(), GetRelationDef(), GetRelationType());
    }
    public String GetRelationName() {
        return RelationName;
    }
    public String GetRelationDef() {
        return RelationDef;
    }
    public int GetRelationType() {
        return RelationType;
    }
    public void SetRelationName(String relName) {
        RelationName = relName;
    }
    public void SetRelationDef(String relDef) {
        RelationDef = relDef;
    }
    public void SetRelationType(int relType) {
        RelationType = relType;
    }
}
