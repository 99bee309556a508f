package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

@Version("%full_filespec: PropertyParser.java,13:java:W#1 %")
public class PropertyParser {

    /**
     * Shared immutable instances: parse() returns them as is, so its result must not be changed,
     * and expanders test for them with equals.
     */
    public static final Map<String,Map> WILDCARD = Collections.singletonMap("*", Collections.EMPTY_MAP);  // {"*": {}}
    public static final Map<String,Map> DEFAULT  = Collections.singletonMap("", Collections.EMPTY_MAP);  // {"": {}}

    public static Map<String,Map> parse(String props) {
        // A missing properties parameter selects the default set.
        if (props == null)
            return DEFAULT;
        Map parsed = parseAnyLevel(props);
        // Input with no names, e.g. "" or ",,", also selects the default set.
        return parsed.isEmpty()? DEFAULT : parsed;
    }

    private static void stringifyToBuffer(Map<String,Map> props, StringBuilder result) {
        // Set after the first entry, so a comma goes before every entry but the first: {a:{},
        // b:{c:{}}} prints "a,b{c}".
        boolean first = false;
        for (Map.Entry<String,Map> each : props.entrySet()) {
            if (first)
                result.append(',');
            else
                first = true;
            result.append(each.getKey());
            Map<String,Map> nested = each.getValue();
            if (nested.isEmpty())
                continue;
            if (nested == WILDCARD)
                result.append('{').append(WILDCARD_ATTR_PREFIX).append('}');
            else {
                result.append('{');
                stringifyToBuffer(nested, result);
                result.append('}');
            }
        }
    }

    public static String stringify(Map<String,Map> parsedProperties) {
        StringBuilder result = new StringBuilder();
        stringifyToBuffer(parsedProperties, result);
        return result.toString();
    }

    private static final char WILDCARD_ATTR_PREFIX = '*';

    /**
     * Parse a grammatically correct properties string into a const tree structure.
     * The tree contains leaf nodes with empty maps, and the WILDCARD instance.
     * @param  properties a comma separated list attribute names, possibly with nested,
     *         initially-brace-enclosed, comma separated, lists of attribute names, ad infinitum;
     *         or possibly "*".
     * @return a map whose keys consist of every distinct attribute name in the
     *         non-wildcard input. The values are either mappings as just-described,
     *         which may be empty, but are never null, or the value might be
     *         PropertyParser.WILDCARD, which is never empty and might be part of the
     *         same value's larger tree.   By definition, this means that this input
     *         properties specification is meant to refer to a point in the "containment"
     *         hierarchy and reference that point and everything below or beyond it,
     *         recursively, to the tree's leaf nodes.
     * @see PropertyParser
     */
    private static Map<String,Map> parseAnyLevel(String properties) {
        // Insertion order follows the input; a repeated name keeps its first position but takes
        // the last value.
        Map<String,Map> result = new LinkedHashMap();
        StringBuilder buf = new StringBuilder();
        for (int i=0; i < properties.length(); ++i) {
            // A '*' anywhere at this level returns WILDCARD at once and drops names already read,
            // so "a,*" is just WILDCARD.
            char c = properties.charAt(i);
            if (c == '{') {
                // A brace with no name before it, as in "{a}" or "a,{b}", is rejected.
                if (buf.length() == 0) {
                    throw new RuntimeException("malformed property at: " + properties.substring(i));
                }
                int sublevelEnd = findClosingBrace(properties, i+1);

                // A sublevel means that the attribute's value is a map or list.
                Map<String,Map> sublevelProps =
                        parseAnyLevel(properties.substring(i+1, sublevelEnd));
                // Empty braces, as in "a{}", become DEFAULT rather than an empty map.
                if (sublevelProps.isEmpty())
                    sublevelProps = DEFAULT;
                result.put(validateName(buf), sublevelProps);

                buf = new StringBuilder();  // reset buf to zero length
                // With the loop's ++i this also skips the character just after '}', which in
                // well-formed input is the separating comma.
                i =  sublevelEnd + 1;
            }
            else if (c == WILDCARD_ATTR_PREFIX)   // carbon copy that implies output-all attributes
                return WILDCARD;
            else if (c == ',') {
                // Empty segments, as in "a,,b" or a trailing comma, are ignored.
                if (buf.length() != 0) {
                    result.put(validateName(buf), Generic.hashMap());
                    buf = new StringBuilder();  // reset buf to zero length
                }
            }
            else
                buf.append(c);
        }
        // The last name has no comma after it.
        if (buf.length() != 0)
            result.put(validateName(buf), Generic.hashMap());
        return result;
    }

    /**
     * A letter, then letters, digits or underscores, with at most one "prefix:" part; COMMENTS
     * ignores the pattern's spaces, so "dcterms:title" matches but "a b", "a-b" and "1a" do not.
     */
    private static final Pattern PROPERTY_NAME_RE =
            Pattern.compile("\\p{Alpha}[\\p{Alnum}_]* (?: : \\p{Alpha}[\\p{Alnum}_]* )?",
                    Pattern.COMMENTS);

    private static String validateName(StringBuilder buf) {
        if (!PROPERTY_NAME_RE.matcher(buf).matches())
            throw new RuntimeException("malformed property name: " + buf);
        return buf.toString();
    }

    /**
     * Starts at depth 1, just inside an open brace, and returns the index of the '}' that closes
     * it; "a{b" throws.
     */
    private static int findClosingBrace(String s, int start) {
        int depth = 1;
        for (int i=start; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '{')
                ++depth;
            else if (c == '}' && --depth == 0)
                return i;
        }
        throw new RuntimeException("unmatched properties brace after: " + s.substring(start));
    }
}         // class PropertyParser
