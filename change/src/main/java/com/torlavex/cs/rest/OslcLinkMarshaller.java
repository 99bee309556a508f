/*
 * Converts an XML document of links into a list of Link objects and back, using one shared JAXB
 * context. It also renders the same XML as an HTML table, as RTF, as one URL per line, or as a
 * compact link markup. Every renderer starts with fromString, so empty or unparseable XML gives no
 * rows rather than an exception, while toString throws when marshalling fails. In the HTML table
 * each link may get an icon chosen by attribute name, and a remove action appears only when the
 * link's URL matches a registered OAuth friend's root services.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Converts OSLC links to and from XML.
 */
@Version("%full_filespec: OslcLinkMarshaller.java,22:java:W#1 %")
public class OslcLinkMarshaller
{
    private static final Logger log = Logger.getLogger(OslcLinkMarshaller.class);

    /**
     * Reusable marshalling context containing JAXB information about our domain
     * model ({@link Links} and {@link Link}).
     */
    final static JAXBContext jaxb;

    /**
     * Prefix written before each URL by convertToXML.
     */
    private static final String URL = "change:url";
    /**
     * Icon shared by every execution-record attribute in ATTR_ICON.
     */
    private static final String EXECUTION_RECORD_ICON = "ewi-log.gif";

    /** Static initializer block to setup static {@link JAXBContext} */
    
    static
    {
        // The context is built once per class because JAXBContext is costly to create and is
        // thread-safe; each call then makes its own marshaller or unmarshaller from it.
        try
        {
            jaxb = JAXBContext.newInstance(Links.class, Link.class);
        }
        catch( JAXBException e )
        {
            // Rethrowing unchecked makes class initialization fail, so the class cannot be used
            // without a working context.
            throw new RuntimeException(e);
        }  
    }
        
    /**
     * Maps an attribute name, read from application settings with the given default as fallback,
     * to the icon shown beside its links; attributes not in the map get the generic resource icon
     * in formatOslcLinkAsHtmlRows.
     */
    private static final Map<String, String> ATTR_ICON =
            Generic.hashMap(
                 ServiceLocator.appSettings().getString("calm_affectsExecutionResult", 
                                                        "affectsExecutionResult"),
                 EXECUTION_RECORD_ICON,
                 
                 ServiceLocator.appSettings().getString("calm_blocksTestExecutionRecord", 
                                                        "blocksTestExecutionRecord"),
                 EXECUTION_RECORD_ICON,
                 
                 ServiceLocator.appSettings().getString("oslc_cm_blocksTestExecutionRecord", 
                                                        "blocksTestExecutionRecord"),
                 EXECUTION_RECORD_ICON,
                 
                 ServiceLocator.appSettings().getString("calm_blocksTestExecutionRecord", 
                                                        "blocksTestExecutionRecord"),
                 EXECUTION_RECORD_ICON,

                 "implementsRequirements",
                 "doc-doors.gif");
    
    /**
     * Null or empty input, a Links wrapper with no list, and a parse error each give an empty
     * list; on a parse error the message and the whole XML are logged.
     */
    public static List<Link> fromString(String xml)
    {
        if (PTUtility.isNullOrEmpty(xml))
        {
            return Generic.arrayList();
        }
        try
        {
            // A new unmarshaller is made per call because unmarshallers, unlike the shared
            // context, are not thread-safe.
            Unmarshaller unmarshaller = jaxb.createUnmarshaller();
            Links linkCollection = (Links) unmarshaller.unmarshal(new StringReader(xml));
            List<Link> links = linkCollection.getLinks();
            return links == null ? new ArrayList<Link>() : links;
        }
        catch( JAXBException e )
        {
            log.error("Could not parse OSLC links. " +e.getMessage()+ " Underlying XML was: " + xml);
            return Generic.arrayList();
        }
    }

    /**
     * Wraps the list in a Links root and writes it as indented XML with a UTF-8 declaration, the
     * same form fromString reads back.
     */
    public static String toString(List<Link> links)
    {
        try
        {
            Marshaller marshaller = jaxb.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal(new Links(links), writer);
            return writer.toString();
        }
        catch( JAXBException e )
        {
            // A marshalling failure cannot be recovered from here, so it is raised unchecked with
            // a localized message.
            throw new RuntimeException(PTUtility.getSystemData().getResourceString("failedToSaveLinks"), e);
        }
    }
    
    /**
     * The table holds either one "no links" row or one row per link, followed by two rows with
     * fixed ids, message-row and error-message-row, that stay hidden until their display style is
     * changed.
     */
    public static String formatOslcLinksAsHtmlTable(String attrName, String linksXml, boolean showIcon)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"object-table\" width=\"100%\">");
        
        // Only a zero-length string skips parsing; any other text that yields no links still ends
        // up with the empty row, through the false return below.
        if (linksXml.length() == 0)
        {
            addNoLinksRow(sb);
        }
        else
        {
            boolean addedLinks = formatOslcLinkAsHtmlRows(attrName, linksXml, showIcon, sb);
            if (! addedLinks)
            {
                addNoLinksRow(sb);
            }
        }
        sb.append("<tr style='display: none;' id='message-row'><td colspan=3>");
        sb.append("<img src='" + PTUtility.getPTImages() + "spinningWait.gif'/>&nbsp;&nbsp;");
        sb.append(PTUtility.getSystemData().getResourceString("processingOslcRequest"));
        sb.append("</td></tr>");
        
        sb.append("<tr style='display: none;' id='error-message-row'><td colspan=3 id='error-message-content'>");
        sb.append("</td></tr>");
       
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Appends a single centred cell carrying the localized "no links" message.
     */
    private static void addNoLinksRow(StringBuilder sb)
    {
        String msg = PTUtility.getStringProvider().getResourceString("noOSLCLinksFound");
        sb.append("<tr><td style=\"border-bottom: none; text-align: center;\">")
          .append(msg).append("</td></tr>");
    }

    /**
     * Returns false only when fromString yields no links, so the caller can write the empty row
     * instead; otherwise every link gets a row and the method returns true.
     */
    private static boolean formatOslcLinkAsHtmlRows(String attrName, String linksXml, boolean showIcon, StringBuilder sb)
    {
        List<Link> links = fromString(linksXml);
        if (links.isEmpty())
        {
            return false;
        }
        
        final int lastRow = links.size() - 1;
        
        for (int i=0; i<links.size(); i++)
        {
            Link link = links.get(i);
            // Only the last link row drops its bottom border.
            String style = (i == lastRow) ? "style=\"border-bottom: none;\"" : "";
            sb.append("<tr><td ").append(style.trim()).append(" align=\"left\">");
            
            if(showIcon)
            {
                // Mapped attributes get a 16x16 icon; any other attribute gets resource.gif at
                // 12x13.
                String iconName = ATTR_ICON.get(attrName);
                if( iconName != null)
                    sb.append("<img class=\"ui_preview_icon\" style=\"vertical-align: middle;\" src=\"").append(PTUtility.getPTImages()).append(iconName).append("\" width=\"16\" height=\"16\"> ");
                else
                    sb.append("<img class=\"ui_preview_icon\" style=\"vertical-align: middle;\" src=\"").append(PTUtility.getPTImages()).append("resource.gif").append("\" width=\"12\" height=\"13\"> ");
            }   
            
            String href = link.getUrl().toString();
            String text = link.getLabel();
            // Records whether a real label existed before the URL is used as the text, so the
            // anchor is marked only for real labels.
            boolean hasLabel = text != null;
            if (text == null)
            {
                text = href;
            }
            
            sb.append("<a class=\"ui_preview\" target=\"_blank\" href=\"")
              .append(StringUtils.encodeString(href, "HTML"))
              .append("\"");
            if(hasLabel)
            {
                sb.append("hasLabel=\"true\"");
            }
            sb.append(">");
            
            sb.append(StringUtils.encodeString(text, "HTML"));
            
            sb.append("</a>");
            
            // The remove action is offered only for links that point at a friend server.
            if (isAFriendServerResource(link.getUrl()))
            {
                String rowContent = PTUtility.getSystemData().getResourceString("lbl01155"); 
                sb.append("</td><td align=\"right\"><a href=\"javascript: removeLink('" + jsString(attrName) + "','" + jsString(text) + "' ,'" + jsString(href) + "')\">");
                sb.append(rowContent + "</a>");
                sb.append("</td></tr>\r\n");
            }
            else
            {
                sb.append("</td></tr>\r\n");
            }
            
            
        }
        return true;
    } 

    private static String jsString(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == ' ' || c == '.' || c == '_' || c == '-' || c == '/' || c == ':')
            {
                out.append(c);
            }
            else
            {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /**
     * Each link is written through ReportMgrRtf with its label, or its URL when it has no label,
     * followed by an RTF paragraph break.
     */
    public static String convertToRTF(String xml)
    {
        StringBuilder toString = new StringBuilder();
        for (Link link : fromString(xml))
        {
            String url = link.getUrl().toString();
            toString.append(ReportMgrRtf.convertToRTF(url, link.getLabel() != null ? link.getLabel() : url));
            toString.append("{\\par}");
        }
        return toString.toString();
    }
    /**
     * Writes one URL per line; labels are dropped and no quoting is applied.
     */
    public static String convertToCSV(String xml)
    {
        StringBuilder toString = new StringBuilder();
        for (Link link : fromString(xml))
        {
            String url = link.getUrl().toString();
            toString.append(url);
            toString.append("\n");
        }
        return toString.toString();
    }
    /**
     * Writes each link as <link>change:url:'…',oslc_cm:label:'…'</link>, with both values
     * HTML-escaped and the label falling back to the URL.
     */
    public static String convertToXML(String xml)
    {
        StringBuilder toString = new StringBuilder();
        for (Link link : fromString(xml))
        {
            String url = link.getUrl().toString();
            String label = link.getLabel() != null ? link.getLabel() : url;
            toString.append("<link>");
            toString.append(URL + ":'" +PTUtility.htmlEscape(url) +"',");
            toString.append("oslc_cm:label" + ":'" +PTUtility.htmlEscape(label) +"'");
            toString.append("</link>");
        }
        return toString.toString();
    }

    /**
     * Takes the first path segment of the URL and checks whether the matching friend's root
     * services string contains it wrapped in slashes. For example, the path /ccm/resource/1 gives
     * ccm, and the check looks for /ccm/.
     */
    private static boolean isAFriendServerResource(URI linkUrl)
    {
        OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(linkUrl);

        String rootServiceFromLink = null;
        if(friend !=null)
        {
            String uriPath = linkUrl.getPath();
            if (! PTUtility.isNullOrEmpty(uriPath))
            {
                // Dropping the leading slash makes the first split element the first segment
                // rather than an empty string.
                String derivedRootServiceFromLink = uriPath.substring(1);
                String[] derivedRootService = Pattern.compile("/").split(derivedRootServiceFromLink);
                rootServiceFromLink = derivedRootService[0];
            }
            // Wrapping the segment in slashes keeps it from matching only part of a longer segment
            // name.
            if(friend.getRootServices().contains("/"+ rootServiceFromLink +"/"))
                return true;
        }
        return false;
    }
}
