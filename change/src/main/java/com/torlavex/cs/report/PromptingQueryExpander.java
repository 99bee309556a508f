/*
 * Fills the keywords of a query string with caller-supplied values and reads those values from an
 * XML request parameter. A lexer splits the stored query into literal and keyword tokens. A
 * visitor copies literals unchanged and replaces each keyword with its mapped value. The map that
 * expand needs can be built by extractPlaceholderValues, which parses the XML into name/value
 * pairs.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Expand an int-keyword-substituted query with values
 * supplied by 'parameter' (to report) setting.
 */
public class PromptingQueryExpander {
    public static final String SCCS_ID = "@(#) %full_filespec: PromptingQueryExpander.java,5:java:W#1 %";

    private final String queryString;

    public PromptingQueryExpander( String p_queryString )
    {
        queryString = p_queryString;
    }

    public String expand( final Map<String, String> placeholderNamesToValues ) {
        final StringBuilder query = new StringBuilder();
        // The query is lexed again on every call; the expander keeps only the raw string.
        List tokens = KeywordLexer.forIntKeywords( queryString ).getTokens(); 
        KeywordLexer.TokenVisitor visitor = new KeywordLexer.TokenVisitor() {

            public void visitLiteral( String text ) {
                query.append( text );
            }

            public void visitKeyword( String key ) {
                String value = placeholderNamesToValues.get( key );
                // A keyword with no value, or one mapped to null, stops the whole expansion with
                // an exception, so no partly filled query is returned.
                if ( null != value ) {
                    query.append( value );
                } else {
                    throw new IllegalArgumentException( "no value for " + key );
                }
            }
        };

        for ( KeywordLexer.Token t : (List<KeywordLexer.Token>) tokens ) {
            t.visit( visitor );
        }

        return query.toString();
    } 

    /**
     * Each placeholder element needs name and value child elements. If a name repeats, the later
     * value overwrites the earlier one.
     */
    public static Map<String,String> extractPlaceholderValues( RequestParameters request )
    {
        Map<String, String> returnMap = new HashMap<String, String>();

        String xmlStr = request.getParameter( "PLACEHOLDER_VALUES_XML" );
        if ( null == xmlStr ) {
            // A missing parameter yields an immutable empty map; expanding with it then fails on
            // the first keyword.
            return Collections.emptyMap();
        }

        try {
            Document doc = XmlMgrBase.loadDocument( xmlStr );

            NodeList nodes = doc.getElementsByTagName( "placeholder" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {
                String name = XmlMgrBase.getElementValue( XmlMgrBase.getChildElementByTagName( nodes.item(i), "name" ) );
                String value = XmlMgrBase.getElementValue( XmlMgrBase.getChildElementByTagName( nodes.item(i), "value" ) );
                returnMap.put( name, value );
            }
        } catch ( XmlException xmle ) {
            // XML parse failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException( xmle );
        }
        return returnMap;
    } 
}
