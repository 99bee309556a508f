package com.torlavex.cs.api;

import java.util.Map;

/**
 * The API that triggers, scripts and the web services use to read and change CRs, named by the
 * token of an active user session. ServiceLocator.changeTriggerApi() hands out the instance.
 */
public interface ChangeTriggerApi
{
    /** The CRs the query finds, each with the given attributes. */
    ChangeRequest[] query(String token, String query, String[] attributeNames) throws SyntaxException;

    /** The given attributes of one CR, keyed by name. */
    Map<String, Attribute> getAttributes(String token, String crid, String[] attributeNames);

    void setAttributes(String token, String crid, Attribute[] attributes) throws PartialModifyException, ModifyException;

    void relate(String token, String fromCrid, String toCrid, String relationName) throws ModifyException;
}
