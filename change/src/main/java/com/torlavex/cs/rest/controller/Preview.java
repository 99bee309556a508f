/*
 * Builds a preview resource description: the constructor fixes its type, the setters record a
 * document reference and size hints as properties, and the core namespace list is reported for
 * serialization.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.LocalResource;
import com.ibm.rational.oslc2.resources.PrefixDefinition;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;

import java.util.List;

@Version("%full_filespec: Preview.java,1:java:W#1 %")
public class Preview extends LocalResource
{
    public Preview()
    {
        super("oslc:Preview", "http://open-services.net/ns/core#Preview");
    }

    public void setDocument(String documentUrl)
    {
        // The URL is wrapped as a reference resource rather than stored as plain text.
        setProperty("oslc:document", GenericRestResource.createReferenceResource(documentUrl));
    }

    public void setHintHeight(String height)
    {
        // Heights and widths are stored as the given strings, with no parsing or unit check.
        setProperty("oslc:hintHeight", height);
    }

    public void setInitialHeight(String height)
    {
        setProperty("oslc:initialHeight", height);
    }

    public void setHintWidth(String width)
    {
        setProperty("oslc:hintWidth", width);
    }

    @Override
    public List<NameSpace> getNamespaces()
    {
        return PrefixDefinition.CORE_NAMESPACES;
    }

}
