/*
 * Round-trips Links through one JAXB context: marshalling a single link checks that the label
 * element comes before the url element, and unmarshalling stored XML checks that a link without a
 * label element comes back with a null label.
 */
package com.torlavex.cs.rest;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class LinksTest
{
    /** The OSLC links a CR attribute holds are stored as <links><link><label/><url/></link></links>. */
    @Test
    public void linksAreStoredAndReadInTheirElementNames() throws Exception
    {
        JAXBContext jaxb = JAXBContext.newInstance(Links.class, Link.class);
        StringWriter xml = new StringWriter();
        jaxb.createMarshaller().marshal(new Links(Arrays.asList(new Link(new URI("http://host/a"), "A"))), xml);
        // endsWith skips whatever the marshaller writes before the root element, such as the XML
        // declaration.
        assertEquals(true, xml.toString().endsWith("<links><link><label>A</label><url>http://host/a</url></link></links>"));

        String stored = "<links><link><label>B</label><url>http://host/b</url></link><link><url>http://host/c</url></link></links>";
        List<Link> links = ((Links) jaxb.createUnmarshaller().unmarshal(new StringReader(stored))).getLinks();
        // The second stored link has no label element, so null is expected for its label.
        assertEquals(Arrays.asList(new Link(new URI("http://host/b"), "B"), new Link(new URI("http://host/c"), null)), links);
    }
}
