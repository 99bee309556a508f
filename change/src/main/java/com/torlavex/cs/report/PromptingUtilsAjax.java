/*
 * Two Ajax entry points that check the caller's token before touching the query. One returns the
 * query with its keywords replaced by the given values. The other returns an HTML-encoded copy of
 * the query in which every keyword is wrapped in a placeholder SPAN, for preview. Both rely on the
 * same keyword lexer that the expander uses.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Ajax entry points to preview a query with placeholders and any
 * associated placeholder values.
 */

public class PromptingUtilsAjax {
    public static final String SCCS_ID = "@(#) %full_filespec: PromptingUtilsAjax.java,6:java:W#1 %";

    public String expandQuery( String authenticationToken, String queryString, Map<String,String> placeholdersToValues ) throws AjaxException {
        // The user is activated before any work, so a failed authentication stops the request
        // before the query is read.
        AjaxUtils.activateUser( authenticationToken );

        PromptingQueryExpander expander = new PromptingQueryExpander( queryString );
        // Throws IllegalArgumentException if any keyword has no value in the map.
        return expander.expand( placeholdersToValues );
    }

    /** returns the query html-encoded, with each placeholder wrapped in a placeholder SPAN */
    public String highlightPlaceholders( String reqToken, String queryString ) throws AjaxException {
        AjaxUtils.activateUser( reqToken );
        final StringBuilder query = new StringBuilder();

        List tokens = KeywordLexer.forIntKeywords( queryString ).getTokens();
        KeywordLexer.TokenVisitor visitor = new KeywordLexer.TokenVisitor() {
            // This null is passed as the encoding argument on every encodeString call below.
            final String defaultHtmlEncoding = null;

            public void visitLiteral( String text ) {
                query.append( StringUtils.encodeString( text, defaultHtmlEncoding ) );
            }

             public void visitKeyword( String kwName ) {
                // Only the literal text and the keyword name are encoded; the SPAN tags are added
                // raw so that they render as markup.
                query.append( "<SPAN CLASS=\"placeholder\">" );
                query.append( StringUtils.encodeString( kwName, defaultHtmlEncoding ) );
                query.append( "</SPAN>" );
            }
        };

        for ( KeywordLexer.Token t : (List<KeywordLexer.Token>) tokens ) {
            t.visit( visitor );
        }

        return query.toString();
    } 
}
