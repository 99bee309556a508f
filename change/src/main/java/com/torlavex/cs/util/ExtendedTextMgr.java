package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * The extended text manager is responsible for parsing, validing and transforming rich text representations
 * of text.  This class is the central point for all of the work needed to provide a responsive mechanims for
 * sharing free-text strings.
 *
 * The internal representation of the free-text at any time takes the form of an html tree structure
 * that can be transformed into a myrid of formats that support rich text.
 *
 */

public class ExtendedTextMgr {

    private static final Logger log = Logger.getLogger(ExtendedTextMgr.class);

    private static final String ANCHOR_TAG = "a";
    private static final String TARGET_ATTR = "target";
    private static final String BLANK = "_blank";
    private static final String HREF_ATTR = "href";
    private static final String SRC_ATTR = "src";
    private static final String IMAGE_TAG = "img";
    private static final String BR = "<br />";
    private static final String AND_LESS_THAN = "&lt;";
    private static final String AND_GREATER_THAN = "&gt;";
    private static final char AMPERSAND = '&';
    private static final char LESS_THAN = '<';
    private static final char GREATER_THAN = '>';
    private static final char DB_GREATER_THAN = '\u0003';
    public static final char DB_LESS_THAN = '\u0002';
    private static final char NEW_LINE = '\n';
    private static final char CARRIAGE_RETURN = '\r';
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String HTML_DIV_WRAPPER_COMPACT = "<div id=\"internal\" />";
    private static final String HTML_DIV_WRAPPER_BEGIN = "<div id=\"internal\">";
    private static final String HTML_DIV_WRAPPER_END = "</div>";

    private static final HashMap<String,String> html2Rtf = new HashMap<String,String>();
    static {
        html2Rtf.put("b", "\\b ");
        html2Rtf.put("strong", "\\b ");
        html2Rtf.put("i", "\\i ");
        html2Rtf.put("em", "\\i ");
        html2Rtf.put("u", "\\ul ");
        html2Rtf.put("strike", "\\strike ");
        html2Rtf.put("s", "\\strike ");
        html2Rtf.put("br", "\\par ");
        html2Rtf.put("div", "\\par\\pard\\intbl\\plain ");
        html2Rtf.put("divTopLevel", "\\pard\\intbl\\plain ");
        html2Rtf.put("ul", "\\ul ");
        html2Rtf.put("href", "\\ul ");
        html2Rtf.put("p", "\\par ");
        html2Rtf.put("h1", "\\fs48 \\b ");
        html2Rtf.put("h2", "\\fs36 \\b ");
        html2Rtf.put("h3", "\\fs27 \\b ");
        html2Rtf.put("h4", "\\fs12 \\b ");
        html2Rtf.put("pre", "\\f1 ");
        html2Rtf.put("font", "");
        html2Rtf.put("img", "\\field ");
        html2Rtf.put("src", "\\*\\fldinst INCLUDEPICTURE \\\\d ");
        html2Rtf.put("a", "\\field {\\*\\fldinst {\\cf2 HYPERLINK ");
        html2Rtf.put("blockquote", "\\par\\pard\\intbl\\plain\\lin");
        html2Rtf.put("blockquote2", "\\pard\\intbl\\plain\\lin");
        html2Rtf.put("ul", "\\par\\pard\\intbl\\plain\\lin");
        html2Rtf.put("ul2", "\\pard\\intbl\\plain\\lin");
        html2Rtf.put("li", "\\bullet \\tab ");
        html2Rtf.put("liN", "\\tab ");
        html2Rtf.put("ol", "\\par\\pard\\intbl\\plain\\lin");
        html2Rtf.put("ol2", "\\pard\\intbl\\plain\\lin");
        html2Rtf.put("span", "\\par\\pard\\intbl\\plain ");
    }


    private static final String srcClosing = "\\* MERGEFORMAT ";
    private static final String hyperlinkClosing = "\\fldrslt \\ul ";
    private static final String paragraph = "\\par";
    private static final String ftColor = "\\cf";
    private static final String ftBgColor = "\\highlight";
    private static final int blockIndentIncrement = 500;
    private int currentIndent = 0 ;

    private static final HashMap<String, String> html2RtfFontSize = new HashMap<String,String>();
    static {
        html2RtfFontSize.put("1", "\\fs15 ");
        html2RtfFontSize.put("2", "\\fs20 ");
        html2RtfFontSize.put("3", "\\fs24 ");
        html2RtfFontSize.put("4", "\\fs27 ");
        html2RtfFontSize.put("5", "\\fs36 ");
        html2RtfFontSize.put("6", "\\fs48 ");
        html2RtfFontSize.put("7", "\\fs72 ");
    }

    private static final HashMap<String, String> html2RtfAlignment = new HashMap<String,String>();
    static {
        html2RtfAlignment.put("left", "\\ql ");
        html2RtfAlignment.put("center", "\\qc ");
        html2RtfAlignment.put("right", "\\qr ");
    }

    private static final HashMap<String, String> hexColor2RGB = new HashMap<String,String>();
    static {
        hexColor2RGB.put("#ffffff", "18");
        hexColor2RGB.put("#fff5ee", "19");
        hexColor2RGB.put("#fff8dc", "20");
        hexColor2RGB.put("#fffacd", "21");
        hexColor2RGB.put("#ffffe0", "22");
        hexColor2RGB.put("#98fb98", "23");
        hexColor2RGB.put("#afeeee", "24");
        hexColor2RGB.put("#e0ffff", "25");
        hexColor2RGB.put("#e6e6e6", "26");
        hexColor2RGB.put("#dda0dd", "27");
        hexColor2RGB.put("#d3d3d3", "28");
        hexColor2RGB.put("#ffc0cb", "29");
        hexColor2RGB.put("#ffe4c4", "30");
        hexColor2RGB.put("#ffe4b5", "31");
        hexColor2RGB.put("#f0e68c", "32");
        hexColor2RGB.put("#90ee90", "33");
        hexColor2RGB.put("#20b2aa", "34");
        hexColor2RGB.put("#87cefa", "35");
        hexColor2RGB.put("#6495ed", "36");
        hexColor2RGB.put("#ee82ee", "37");
        hexColor2RGB.put("#c0c0c0", "38");
        hexColor2RGB.put("#f08080", "39");
        hexColor2RGB.put("#f4a460", "40");
        hexColor2RGB.put("#ffa500", "41");
        hexColor2RGB.put("#eee8aa", "42");
        hexColor2RGB.put("#7fff00", "43");
        hexColor2RGB.put("#48d1cc", "44");
        hexColor2RGB.put("#87ceeb", "45");
        hexColor2RGB.put("#7b68ee", "46");
        hexColor2RGB.put("#da70d6", "47");
        hexColor2RGB.put("#808080", "48");
        hexColor2RGB.put("#ff0000", "49");
        hexColor2RGB.put("#ff4500", "50");
        hexColor2RGB.put("#ff8c00", "51");
        hexColor2RGB.put("#ffff00", "52");
        hexColor2RGB.put("#32cd32", "53");
        hexColor2RGB.put("#8fbc8f", "54");
        hexColor2RGB.put("#4169ff", "55");
        hexColor2RGB.put("#6a5acd", "56");
        hexColor2RGB.put("#ba55d3", "57");
        hexColor2RGB.put("#696969", "58");
        hexColor2RGB.put("#dc143c", "59");
        hexColor2RGB.put("#d2691e", "60");
        hexColor2RGB.put("#ff7f50", "61");
        hexColor2RGB.put("#ffd700", "62");
        hexColor2RGB.put("#228b22", "63");
        hexColor2RGB.put("#2e8b57", "64");
        hexColor2RGB.put("#0000ff", "65");
        hexColor2RGB.put("#8a2be2", "66");
        hexColor2RGB.put("#9932cc", "67");
        hexColor2RGB.put("#2f4f4f", "68");
        hexColor2RGB.put("#b22222", "69");
        hexColor2RGB.put("#8b4513", "70");
        hexColor2RGB.put("#a0522d", "71");
        hexColor2RGB.put("#808000", "72");
        hexColor2RGB.put("#008000", "73");
        hexColor2RGB.put("#008b8b", "74");
        hexColor2RGB.put("#0000cd", "75");
        hexColor2RGB.put("#483d8b", "76");
        hexColor2RGB.put("#8b008b", "77");
        hexColor2RGB.put("#000000", "78");
        hexColor2RGB.put("#8b0000", "79");
        hexColor2RGB.put("#800000", "80");
        hexColor2RGB.put("#a52a2a", "81");
        hexColor2RGB.put("#556b2f", "82");
        hexColor2RGB.put("#006400", "83");
        hexColor2RGB.put("#191970", "84");
        hexColor2RGB.put("#000080", "85");
        hexColor2RGB.put("#4b00b0", "86");
        hexColor2RGB.put("#800080", "87");
    }

    // last unsupported bad tag name that we
    // encountered in validate.  This will allow us
    // to remove bad tags above the point of toText, toHtml, toRtf
    // allowing the tiered converters to keep moving and not worry
    // about transforming.
    private String lastTransformation = null;

    /**
     * Build a Extended Text Manager from a string that is of a format persisted in the database.
     *
     * @param databaseText string in a persisted format, such as the format returned by the
     *                      getAttribute methods on an object item.
     * @return extended text manager for the database string provided.
     */
    public static ExtendedTextMgr fromDatabaseString(String databaseText) {
        return new ExtendedTextMgr(databaseText, true);
    }

    /**
     * Build a Extended Text Manager from a string that is html.
     *
     * @param html string in an html format, such as the format returned by a text area
     *                      on a web page.
     * @return extended text manager for the html string provided.
     */
    public static ExtendedTextMgr fromHtmlString(String html) {
        return new ExtendedTextMgr(html, false);
    }


    private ExtendedTextMgr(String string, boolean isDatabaseString) {

        String converted = string;

        /**
         * if the string is coming from the database convert it to an html format
         */
        if (isDatabaseString)
            converted = convertToHtmlFromDatabaseString(string);
        else {
            // ensure a stray end img tag is stripped off
            if (converted.contains("</img />"))
                converted = converted.replaceAll("</img />", "");

            // in some cases the html broswer driver will transform items
            // into elements such as &#60; for &lt; make sure
            // to convert them to the named entities.
            converted = replaceHtmlEntityNumbers(converted);
        }

        // setup the cleaner and serializer for the html.
        props = new CleanerProperties();
        props.setOmitDoctypeDeclaration(true);
        props.setOmitHtmlEnvelope(true);
        props.setOmitXmlDeclaration(true);
        props.setOmitComments(true);
        // ensure exclamation marks are ignored so that we don't find/remove comment text.
        props.setIgnoreQuestAndExclam(true);
        // turn off empty element tags in order to ensure all of our html
        // squeletons are created.
        props.setUseEmptyElementTags(false);
        // remove script and style tags
        props.setPruneTags("script, style");
        // disable the namespace support.
        // we don't need qualified namespaces stripped off.
        // stripping them off impacts our div id tag.
        props.setNamespacesAware(false);

        htmlCleaner = new HtmlCleaner(props);

        // wrap the text with an outer div tag that we can serialize against
        converted = HTML_DIV_WRAPPER_BEGIN + converted + HTML_DIV_WRAPPER_END;

        try {

            this.cleanedRootNode = getCleanedRootNode(converted);

        } catch (IOException ioe) {
            throw new ChangeRuntimeException("Failed to load extended text from string.", ioe);
        }

    }

    /*
     * Sometimes the html has encoded values of the text for the less than, greater than and quotes.
     * this should be filtered out and replaced with the html equivilent of &lt; &gt; and &quot; &apos;
     */
    private String replaceHtmlEntityNumbers(String source) {

        String returnValue = source.replaceAll("&#60;", "&lt;");
        returnValue = returnValue.replaceAll("&#62;", "&gt;");
        returnValue = returnValue.replaceAll("&#38;", "&amp;");
        returnValue = returnValue.replaceAll("&#34;", "&quot;");
        returnValue = returnValue.replaceAll("&#39;", "&apos;");
        return returnValue;
    }


    private TagNode getCleanedRootNode(String html) throws IOException {
        String toClean = html;
        TagNode rootNode = htmlCleaner.clean(toClean);

        // keep trying to clean the html until we have nothing to transform.
        try {
            sanitizeAndValidate(rootNode);
        } catch (IllegalArgumentException iae) {

            // if we had a transformation during the first clean that meant we could not
            // fully support the format then remove it from the output and try to start the
            // process over.
            if (lastTransformation != null) {
                toClean = html.replaceAll("<(?i)" + lastTransformation + "[^>]*" + ">", "")
                                    .replaceAll("</(?i)" + lastTransformation + ">", "");
            }

            // if we had a transformation then lets keep trying to transform
            // further.  But we need to make sure we did a transformation,
            // if we didn't then we are in an infinite loop so escape it
            // and return just the cleaner output.
            if (toClean != html)
                rootNode = getCleanedRootNode(toClean);
        }

        return rootNode;
    }


    private void sanitizeAndValidate(TagNode root) {


        String rootTagName = root.getName();

        rootTagName = rootTagName.toLowerCase();

        // determine if the tag name can be supported.  If it cannot
        // we will only find out via an exception, so try to convert it
        // if this throws and illegal argument exception and catch it.
        try {
            ExtendedTextHtmlTags.valueOf(rootTagName);
        }
        catch(IllegalArgumentException iae) {
            lastTransformation = rootTagName;
            throw iae;
        }

        // start by removing all tags that have no text but are not
        // one of the structured tags, leave the structured tags behind
        // as they have nested tags, but if the element is empty (br)
        // then leave it behind too ;)
        if (    root.getParent() != null &&
                !rootTagName.equals("br") &&
                !rootTagName.equals("p") &&
                !rootTagName.equals("img") &&
                !rootTagName.equals("div") &&
                !rootTagName.equals("span") &&
                !(rootTagName.equals(ANCHOR_TAG) && root.getChildTags().length > 0) &&
                root.getText().length() == 0) {

            root.removeFromTree();
            return;
        }

        sanitizeAndValidateHtmlAttrs(root);


        /**
         * For each anchar that we see add the target _blank attribute to ensure
         * that we don't have to code this type of functionality on the client.
         */
        if (rootTagName.equals(ANCHOR_TAG) && !root.hasAttribute(TARGET_ATTR)) {
            root.addAttribute(TARGET_ATTR, BLANK);
        }

        // recursively check the children at this point to ensure they
        // are safe.
        TagNode[] childTags = root.getChildTags();
        for(int i = 0 ; i < childTags.length ; i++) {

            sanitizeAndValidate(childTags[i]);
        }
    }

    /**
     * Remove the class attribute, any scriptable attributes (onxxx, currentvalue, origvalue)
     * and any attribute holding a script url (javascript:, vbscript:) from the node.
     * @param root node whose attributes are cleaned
     */
    private void sanitizeAndValidateHtmlAttrs(TagNode root) {

        // strip style based classes so they don't leak into our content.
        if (root.hasAttribute("class")) {
            root.removeAttribute("class");
        }

        // go through the list of attribute and remove any onxxx entries and script urls.
        Map<String, String> attributes = root.getAttributes();
        Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry<String, String> pairs = it.next();
            String key = pairs.getKey().toLowerCase();

            if (key.startsWith("on") || key.equalsIgnoreCase("currentvalue") || key.equalsIgnoreCase("origvalue")
                    || hasScriptScheme(pairs.getValue())) {
                it.remove();
            }

        }
    }

    /**
     * Determine whether an attribute value is a url with a script scheme, ignoring
     * case, whitespace and control characters that browsers skip over.
     * @param value attribute value to check
     * @return true if the value starts with a javascript: or vbscript: scheme.
     */
    private static boolean hasScriptScheme(String value) {
        if (value == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch > ' ') {
                sb.append(Character.toLowerCase(ch));
            }
        }
        String normalized = sb.toString().replace("&#58;", ":").replace("&colon;", ":");
        return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
    }




    //----------------------------------------------------------------------
    //
    //  TEXT CONVERSIONS ARE BELOW
    //
    //----------------------------------------------------------------------

    /**
     * Return the contents of the extended text manager as a string of just the internal text content
     * without any tags.  Note this method is very expensive as it has to walk the tree of the
     * internal html to build a very representative text output.
     * @return the text only of the extended text.
     */
    public String toText() {
        return convertToText(this.cleanedRootNode);
    }

    /**
     * Convert the root node of the node to text.
     * @param rootNode root node to walk and convert
     * @return converted string
     */
    private String convertToText(TagNode rootNode) {

        StringBuilder sb = new StringBuilder();

        List<?> children = rootNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            sb.append(parseNode(children.get(i)));
        }

        String output = sb.toString();

        return unescapeHtmlEntities(output);
    }

    private StringBuilder parseNode(Object obj) {

        StringBuilder sb = new StringBuilder();

        if (obj instanceof ContentNode) {

            // just dump out the non-cleaned text.
            sb.append(obj);

        } else if (obj instanceof TagNode) {
            final TagNode currNode = (TagNode) obj;
            if (currNode.getChildren().size() == 0) {

                if (currNode.getName().toString().equalsIgnoreCase("br")) {
                    sb.append(LINE_SEPARATOR);
                } else {

                    // extract any link information
                    // and the text associated with the link.
                    sb.append(extractAnchorTag(currNode, true));
                    sb.append(extractImageTag(currNode));
                }

            } else {
                final List<?> children = currNode.getChildren();

                // add carriage return
                if (currNode.getName().toString().equalsIgnoreCase("li")) {
                    sb.append(LINE_SEPARATOR);
                } else if (currNode.getName().toString().equalsIgnoreCase("p")) {
                    sb.append(LINE_SEPARATOR);
                }

                for (int i = 0; i < children.size(); i++) {
                    sb.append(parseNode((Object) children.get(i)));
                }

                // extract the hyperlink from the end of the nodes
                // text.
                sb.append(extractAnchorTag(currNode, false));

                if (currNode.getName().toString().equalsIgnoreCase("p")) {
                    sb.append(LINE_SEPARATOR);
                } else if (currNode.getName().toString().equalsIgnoreCase("ul")) {
                    sb.append(LINE_SEPARATOR);
                } else if (currNode.getName().toString().equalsIgnoreCase("ol")) {
                    sb.append(LINE_SEPARATOR);
                }
            }
        }

        return sb;
    }

    /**
     * Extract the anchor tag as a text representation of it's information e.g. Text [http://site/path]
     * @param node node with anchor tag to extract.
     * @param includeText whether the text of the anchor is written before the link
     * @return string representation of the anchor tag.
     */
    private String extractAnchorTag(TagNode node, boolean includeText) {

        StringBuilder sb = new StringBuilder();
        if (node.getName().equals(ANCHOR_TAG) && node.hasAttribute(HREF_ATTR)) {

            String href = node.getAttributeByName(HREF_ATTR);

            if (includeText) {
                sb.append(node.getText());
            }

            sb.append(" ");
            sb.append("[");
            sb.append(href);
            sb.append("]");
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Extract the image tag in a text format without any html.
     * @param node node to extract image from
     * @return string representation of the image tag e.g. [http://site/image.jpg]
     */
    private String extractImageTag(TagNode node) {

        StringBuilder sb = new StringBuilder();
        if (node.getName().equals(IMAGE_TAG) && node.hasAttribute(SRC_ATTR)) {

            String src = node.getAttributeByName(SRC_ATTR);
            sb.append("[");
            sb.append(src);
            sb.append("] ");
        }
        return sb.toString();
    }

    /**
     * unescape all of the known html entities so that they are represented
     * properly as text.
     * @param output output to filter
     * @return filtered out text.
     */
    private String unescapeHtmlEntities(String output) {

        String returnValue = output.replaceAll("&lt;", LESS_THAN + "");
        returnValue = returnValue.replaceAll("&gt;", GREATER_THAN + "");
        returnValue = returnValue.replaceAll("&quot;", "\"");
        returnValue = returnValue.replaceAll("&apos;", "'");
        returnValue = returnValue.replaceAll("&#039;", "'");
        returnValue = returnValue.replaceAll("&nbsp;", " ");
        returnValue = returnValue.replaceAll("&amp;", "&");

        return returnValue;
    }

    //----------------------------------------------------------------------
    //
    //  HTML CONVERSIONS HAPPEN HERE
    //
    //----------------------------------------------------------------------

    private final CleanerProperties props;
    private TagNode cleanedRootNode;
    private final HtmlCleaner htmlCleaner;

    /**
     * Return the extended text as a normalized html string.  The tags will be normalized
     * by  and converted to conform to the cleansed output.
     * @return an html string conforming to all standards, browser independent.
     */
    public String toHtml() {

        SimpleXmlSerializer xml = new SimpleXmlSerializer(props);

        try {

            String output = xml.getXmlAsString(this.cleanedRootNode);
            output = output.replaceAll("&apos;", "'");
            if (output.startsWith(HTML_DIV_WRAPPER_BEGIN) && output.endsWith(HTML_DIV_WRAPPER_END)) {
                output = output.substring(HTML_DIV_WRAPPER_BEGIN.length());
                output = output.substring(0, output.length() - HTML_DIV_WRAPPER_END.length());
            } else if (output.equals(HTML_DIV_WRAPPER_COMPACT)) { // this is an empty node set with no tags, just empty space.
                output = "";
            }

            return output;

        } catch (IOException e) {
            log.error("Failed to serialize extended text HTML.", e);
        }

        return "";
    }


    //----------------------------------------------------------------------
    //
    //  RTF CONVERSIONS HAPPEN HERE
    //
    //----------------------------------------------------------------------

    /**
     * Returns the extended text as an rtf string.
     * @return the properly encoded rtf string for the extended text.
     */
    public String toRtf() {
        return convertToRtf(this.cleanedRootNode);
    }

    /**
     * Convert the extended text to an RTF format.
     * @param rootNode node to start at
     * @return string in an RTF format.
     */
    private String convertToRtf(TagNode rootNode) {

        StringBuilder sb = new StringBuilder();

        List<?> children = rootNode.getChildren();

        currentIndent = 0;
        addOpenBrace(sb);

        for (int i = 0; i < children.size(); i++) {
            sb.append(getRtf(children.get(i)));
        }

        addCloseBrace(sb);
        String output = sb.toString();

        return output;
    }

    /**
     * Get the RTF representation of the object.
     * @param obj content token or tag node to convert
     * @return the RTF for the object
     */
    private StringBuilder getRtf(Object obj) {

        StringBuilder sb = new StringBuilder();

        if (obj instanceof ContentNode) {

            String thisStr = obj.toString();
            thisStr = unescapeHtmlEntities(thisStr);

            // add byte codes for special characters.
            thisStr = StringUtils.encodeString(thisStr, "RTF");
            sb.append(thisStr);

        } else if (obj instanceof TagNode) {

            TagNode currNode = (TagNode) obj;

            String nodeName = currNode.getName().trim();

            if (currNode.getChildren().size() == 0) {

                if (currNode.getName().equalsIgnoreCase("img")) {
                    addOpenBrace(sb);
                    sb.append(html2Rtf.get(nodeName));
                    appendText(currNode, sb);
                    addCloseBrace(sb);
                } else {
                    sb.append(html2Rtf.get(nodeName));
                }

            } else {

                List<?> children = currNode.getChildren();
                nodeName = currNode.getName().trim();

                if (nodeName.equalsIgnoreCase("font")) {

                    addOpenBrace(sb);
                    appendText(currNode, sb);
                } else if (nodeName.equalsIgnoreCase("a")) {

                    addOpenBrace(sb);
                    boolean hasHref = false;

                    Set<?> set = currNode.getAttributes().keySet();
                    for (Object key : set) {
                        if (((String) key).equalsIgnoreCase("href")) {
                            hasHref = true;
                            break;
                        }
                    }

                    if (hasHref == true) {
                        sb.append(html2Rtf.get(nodeName));
                        appendText(currNode, sb);
                    }

                    addOpenBrace(sb);

                    if (hasHref == true) {
                        sb.append(hyperlinkClosing);
                    }
                } else if (nodeName.equalsIgnoreCase("div")) {
                    addOpenBrace(sb);
                    if (currNode.getParent().getParent().toString().equalsIgnoreCase("body")
                            || (sb.lastIndexOf(paragraph) != -1
                            && sb.length() - sb.lastIndexOf(paragraph) < 6)) {

                        sb.append(html2Rtf.get(nodeName + "TopLevel"));
                    } else if (currNode.getParent().toString().equalsIgnoreCase("blockquote")) {
                        // a div directly inside a blockquote gets no paragraph break
                    } else {
                        sb.append(html2Rtf.get(nodeName));
                    }
                    appendText(currNode, sb);

                } else if (nodeName.equalsIgnoreCase("blockquote")
                        || nodeName.equalsIgnoreCase("ul")
                        || nodeName.equalsIgnoreCase("ol")) {
                    addOpenBrace(sb);
                    if (currNode.getParent().getName().equalsIgnoreCase("blockquote")
                            || currNode.getParent().getName().equalsIgnoreCase("ul")
                            || currNode.getParent().getName().equalsIgnoreCase("ol")) {
                        sb.append(html2Rtf.get(nodeName + "2"));
                    } else {
                        sb.append(html2Rtf.get(nodeName));
                    }
                    currentIndent = currentIndent + blockIndentIncrement;
                    sb.append(currentIndent + " ");
                } else if (nodeName.equalsIgnoreCase("span")) {
                    addOpenBrace(sb);
                    sb.append(html2Rtf.get(nodeName));
                    appendText(currNode, sb);
                } else if (nodeName.equalsIgnoreCase("b")
                        || nodeName.equalsIgnoreCase("strong")
                        || nodeName.equalsIgnoreCase("i")
                        || nodeName.equalsIgnoreCase("em")
                        || nodeName.equalsIgnoreCase("u")
                        || nodeName.equalsIgnoreCase("strike")
                        || nodeName.equalsIgnoreCase("s")
                        || nodeName.equalsIgnoreCase("h1")
                        || nodeName.equalsIgnoreCase("h2")
                        || nodeName.equalsIgnoreCase("h3")
                        || nodeName.equalsIgnoreCase("h4")
                        || nodeName.equalsIgnoreCase("pre")
                        || nodeName.equalsIgnoreCase("p")) {

                    addOpenBrace(sb);
                    sb.append(html2Rtf.get(nodeName));
                    appendText(currNode, sb);
                } else if (currNode.getParent().getName().equalsIgnoreCase("ol")) {
                    // numbered items get their prefix from the enclosing ol
                } else if (currNode.getName().equalsIgnoreCase("li")) {
                    sb.append(html2Rtf.get(nodeName));
                }

                int counter = 0;
                for (int i = 0; i < children.size(); i++) {
                    Object node = children.get(i);
                    if (nodeName.equalsIgnoreCase("div")) {
                        if (i != children.size() - 1 || !node.toString().equalsIgnoreCase("br")) {
                            sb.append(getRtf(node));
                        } else {
                            break;
                        }
                    } else {
                        if (node instanceof TagNode) {
                            if (((TagNode) node).getName().equalsIgnoreCase("li") && nodeName.equalsIgnoreCase("ol")) {
                                sb.append(++counter);
                                sb.append(".");
                                sb.append(html2Rtf.get(node.toString() + "N"));
                                sb.append(getRtf(node));
                            } else if (((TagNode) node).getName().equalsIgnoreCase("br")
                                    && nodeName.equalsIgnoreCase("li")
                                    && i == children.size() - 1) {
                                // a trailing br in a list item is dropped
                                if (currNode.getParent().getName().equalsIgnoreCase("li")
                                        || currNode.getParent().getName().equalsIgnoreCase("ul")
                                        || currNode.getParent().getName().equalsIgnoreCase("ol")) {
                                    break;
                                }
                            } else {
                                sb.append(getRtf(node));
                            }
                        } else {
                            sb.append(getRtf(node));
                        }
                    }
                }


                if (nodeName.equalsIgnoreCase("b")
                        || nodeName.equalsIgnoreCase("strong")
                        || nodeName.equalsIgnoreCase("i")
                        || nodeName.equalsIgnoreCase("em")
                        || nodeName.equalsIgnoreCase("u")
                        || nodeName.equalsIgnoreCase("strike")
                        || nodeName.equalsIgnoreCase("s")
                        || nodeName.equalsIgnoreCase("pre")
                        || nodeName.equalsIgnoreCase("font")
                        || nodeName.equalsIgnoreCase("p")) {

                    addCloseBrace(sb);
                }

                if (nodeName.equalsIgnoreCase("h1")
                        || nodeName.equalsIgnoreCase("h2")
                        || nodeName.equalsIgnoreCase("h3")
                        || nodeName.equalsIgnoreCase("h4")) {

                    sb.append(paragraph);
                    addCloseBrace(sb);
                }
                if (nodeName.equalsIgnoreCase("li")) {
                    sb.append("\\par ");
                }
                if (nodeName.equalsIgnoreCase("blockquote")
                        || nodeName.equalsIgnoreCase("ul")
                        || nodeName.equalsIgnoreCase("ol")) {

                    currentIndent = currentIndent - blockIndentIncrement;
                    addCloseBrace(sb);
                }

                if (nodeName.equalsIgnoreCase("div") && !children.get(children.size() - 1).toString().equalsIgnoreCase("div")) {
                    sb.append(paragraph);
                }

                if (nodeName.equalsIgnoreCase("a")
                        || nodeName.equalsIgnoreCase("div")
                        || nodeName.equalsIgnoreCase("span")) {

                    addCloseBrace(sb);
                }

                if (nodeName.equalsIgnoreCase("a")) {
                    addCloseBrace(sb);
                }

            }
        }

        return sb;
    }

    private void appendText(TagNode childNode, StringBuilder sb) {
        Set<?> keys = childNode.getAttributes().keySet();

        for (Object key : keys) {
            if (key != null) {
                if (key.toString().equalsIgnoreCase("size")) {
                    String fontSize = html2RtfFontSize.get(childNode.getAttributes().get(key));
                    if (fontSize != null) {
                        sb.append(fontSize);
                    }
                } else if (key.toString().equalsIgnoreCase("color")) {
                    String colorIndex = hexColor2RGB.get(childNode.getAttributes().get(key));
                    if (colorIndex != null) {
                        if (childNode.getName().equalsIgnoreCase("font")) {
                            sb.append(ftColor);
                        }
                        sb.append(colorIndex);
                        sb.append(" ");
                    }

                } else if (key.toString().equalsIgnoreCase("src")) {
                    addOpenBrace(sb);
                    sb.append(html2Rtf.get(key));
                    sb.append("\"" + childNode.getAttributeByName((String) key) + "\"");
                    sb.append(srcClosing);
                    addCloseBrace(sb);
                } else if (key.toString().equalsIgnoreCase("href")) {
                    sb.append("\"" + childNode.getAttributeByName((String) key) + "\"");
                    addCloseBrace(sb);

                    addCloseBrace(sb);
                } else if (key.toString().equalsIgnoreCase("align")) {
                    sb.append(html2RtfAlignment.get(childNode.getAttributeByName((String) key)));
                } else if (key.toString().equalsIgnoreCase("style")) {
                    String backgroundCol = childNode.getAttributeByName("style");
                    String colors[] = backgroundCol.split(";");
                    for (String color : colors) {
                        if (color.trim().startsWith("background-color")) {
                            String colorValue[] = color.split(":");
                            if (colorValue != null && colorValue.length == 2) {
                                StringBuilder sb1 = new StringBuilder();
                                String colorCode = colorValue[1].trim();
                                if (colorCode.toLowerCase().startsWith("rgb")) {
                                    String colorTerms[] = colorCode.substring(colorCode.indexOf("(") + 1, colorCode.indexOf(")")).split(",");
                                    sb1.append("#");
                                    for (String colorTerm : colorTerms) {
                                        // the alpha term of rgba is not part of the palette colour
                                        if (sb1.length() == 7)
                                            break;
                                        int colorCodeAsInt;
                                        try {
                                            colorCodeAsInt = Integer.parseInt(colorTerm.trim());
                                        } catch (NumberFormatException nfe) {
                                            sb1.setLength(0);
                                            break;
                                        }
                                        if (colorCodeAsInt == 0)
                                            sb1.append("00");
                                        else {
                                            String hex = Integer.toHexString(colorCodeAsInt);
                                            // each rgb term takes two hex digits
                                            if (hex.length() == 1)
                                                sb1.append('0');
                                            sb1.append(hex);
                                        }
                                    }
                                } else if (colorCode.startsWith("#")) {
                                    sb1.append(colorCode.toLowerCase());
                                }
                                String bgIndex = hexColor2RGB.get(sb1.toString());
                                if (bgIndex != null) {
                                    sb.append(ftBgColor);
                                    sb.append(bgIndex);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Helper method to add open brace.
     * @param sb string builder to add the brace to.
     */
    public void addOpenBrace(StringBuilder sb) {
        sb.append("{");
    }

    /**
     * Helper method to add close brace.
     * @param sb string builder to add the brace to.
     */
    public void addCloseBrace(StringBuilder sb) {
        sb.append("}");
    }


    //----------------------------------------------------------------------
    //
    //  FORMATTED CONVERSIONS.
    //
    //----------------------------------------------------------------------

    /**
     * Return the database form of the extended text, this form will have the less than
     * and greater than symbols encoded so that they can be stored in the database.
     * @return form of the extended text to store in the database.
     */
    public String toDatabaseString() {
        return convertToDatabaseString();
    }

    /**
     * Convert to the desired string format based on the identifier required.
     * @param requiredFormat format desired.
     * @return string representation of the extended text.
     */
    public String toString(String requiredFormat) {

        if (
                requiredFormat == null
                        || requiredFormat.equals("NONE")
                        || requiredFormat.equals("HTML")
                        || requiredFormat.equals("XML")) { // default

            return toHtml();

        } else if (requiredFormat.equals("RTF")) {

            return toRtf();

        } else if (requiredFormat.equals("XLS")) {

            String html = toHtml();
            String filterClass = PTUtility.getSystemData().getExtendedTextFilterClass();

            if (filterClass != null && filterClass.length() != 0) {
                try {

                    Class<?> filterClassImpl = Class.forName(filterClass);
                    ExtendedTextXlsFilter filter = (ExtendedTextXlsFilter) filterClassImpl.newInstance();
                    html = filter.filter(html);

                } catch (ClassNotFoundException cnfe) {

                    log.error("Unable to find ExtendedTextXlsFilter class: " + filterClass, cnfe);

                } catch (Exception e) {

                    log.error("Exception while creating ExtendedTextXlsFilter class: " + filterClass, e);
                }
            }

            return html;

        } else { // all other formats are returned as plain text
            return toText();
        }
    }


    //----------------------------------------------------------------------
    //
    //  DATABASE CONVERSIONS ARE BELOW
    //
    //----------------------------------------------------------------------

    /**
     * convert the html of the extended text to the format persisted in the database.
     * the less than and greater characters are not compatible with all databases, so they
     * must be converted to a printable set (where possible).
     * @return database string representation of the extended text.
     */
    private String convertToDatabaseString() {

        String htmlText = this.toHtml();
        StringBuilder converted = new StringBuilder(htmlText.length() * 2);


        char[] chars = htmlText.toCharArray();


        for (int i = 0; i < chars.length; i++) {

            char c = chars[i];
            if (c == LESS_THAN) {

                converted.append(DB_LESS_THAN);

            } else if (c == GREATER_THAN) {

                converted.append(DB_GREATER_THAN);

            } else if (c == AMPERSAND) {

                // look ahead for an escaped &gt; or &lt; entity
                // and store it as the plain character.
                StringBuilder sb = new StringBuilder(BR.length());
                for (int j = 0; j < AND_GREATER_THAN.length(); j++) {
                    if (i + j < chars.length) {
                        sb.append(chars[i + j]);
                    }
                }

                // is it a gt?
                if (sb.toString().equals(AND_GREATER_THAN)) {
                    converted.append(GREATER_THAN);
                    i += AND_GREATER_THAN.length() - 1;
                } else if (sb.toString().equals(AND_LESS_THAN)) {
                    converted.append(LESS_THAN);
                    i += AND_LESS_THAN.length() - 1;
                } else {
                    converted.append(c);
                }

            } else if (c == NEW_LINE || c == CARRIAGE_RETURN) {

                if (ServiceLocator.appSettings().getBoolean("db.content.allow_new_line", false)) {
                    converted.append(c + "");
                } else {  // By default replace the characters with a blank space.
                    converted.append(" ");
                }

            } else {
                converted.append(c + "");
            }

        }

        return converted.toString();
    }


    /**
     * Convert a filtered database string into a proper html string that is compatable with all browsers.
     * plain less than and greater than characters are escaped, the database tag markers become tags again.
     * @param source string to convert to an html string
     * @return converted string.
     */
    private String convertToHtmlFromDatabaseString(String source) {

        StringBuilder converted = new StringBuilder(source.length() * 2);
        char[] chars = source.toCharArray();
        for (int i = 0; i < chars.length; i++) {

            char c = chars[i];

            if (c == CARRIAGE_RETURN)
                continue;

            if (c == LESS_THAN) {

                converted.append(AND_LESS_THAN);

            } else if (c == GREATER_THAN) {

                converted.append(AND_GREATER_THAN);

            } else if (c == DB_LESS_THAN) {
                converted.append('<');
            } else if (c == DB_GREATER_THAN) {
                converted.append('>');
            } else if (c == NEW_LINE) {
                converted.append(BR);
            } else {
                converted.append(c);
            }
        }

        return converted.toString();
    }

}
