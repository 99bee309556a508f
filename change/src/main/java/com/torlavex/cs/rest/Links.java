package com.torlavex.cs.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The OSLC links stored in one CR attribute, as XML:
 * {@code <links><link><label>..</label><url>..</url></link>...</links>} (each entry is a
 * {@link Link}).
 */
@XmlRootElement(name = "links")
public class Links
{
    private List<Link> links;

    // for JAXB
    public Links()
    {
        this.links = new ArrayList<Link>();
    }

    public Links(List<Link> links)
    {
        this.links = links;
    }

    @XmlElement(name = "link")
    public List<Link> getLinks()
    {
        return links;
    }

    public void setLinks(List<Link> links)
    {
        this.links = links;
    }
}
