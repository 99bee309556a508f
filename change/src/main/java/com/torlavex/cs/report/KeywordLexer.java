package com.torlavex.cs.report;

import com.torlavex.cs.util.Lexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lexer for templates using &#37;&lt;keyword&gt; or &#37;nnn tokens. 
 */
public class KeywordLexer {
	public static final String SCCS_ID = 
    	"@(#) %full_filespec: KeywordLexer.java,5:java:W#1 %";

	/**
	 * Create a lexer that will return tokens for %nnn, where 
	 * <code>nnn</code> is an integer keyword.
	 */
    public static KeywordLexer forIntKeywords(String template) {
        // Matches "%" followed by digits, and the keyword keeps the marker: "%12" yields "%12". A
        // fresh factory is made per lexer, so shared placeholder tokens never cross templates.
        return new KeywordLexer(
            template,
            Pattern.compile("%([0-9]+)"),
            new PlaceholderIntTokenFactory()
        );
    }
	
    /**
     * Create a lexer that will return tokens for %&lt;keyword&gt; tokens, where
     * <code>&lt;keyword&gt;</code> is an alpha-numeric keyword.
     */
    public static KeywordLexer forAlphaNumericKeywords(String template) {
        // Only lowercase letters, digits and underscore follow "%". The keyword drops the marker:
        // "%due_date" yields "due_date".
        return new KeywordLexer(
            template,
            Pattern.compile("%([a-z0-9_]+)"),
            new KeywordTokenFactory()
        );
    }

    /**
     * Constructor.
     * @param template template to be scanned
     * @param pattern pattern used for interesting tokens 
     * (e.g., for integer keywords, <code>&#37;([0-9]+)</code>)
     * @param factory factory creating tokens for interesting tokens
     */
    private KeywordLexer(
        String template, 
        Pattern pattern,
        Lexer.TokenFactory<Token> factory
    ) {
    	super();
    	this.template = template;
        // Tokens are computed once here, and neither the template nor the token list changes
        // afterwards.
        this.tokens = parseTokens(template, pattern, factory);
	}
    
    /**
     * Convenience subclass for typing.
     */
    private static class MyTokenInfo 
        extends Lexer.TokenInfo<Token> 
    {
        public MyTokenInfo(Pattern pattern, Lexer.TokenFactory<Token> factory) {
            super(pattern, factory);
        }
    }
    
    private static List<Token> parseTokens(
        String template, 
        Pattern pattern, 
        Lexer.TokenFactory<Token> factory
    ) {
        Lexer basicLexer = new Lexer(template);
        List<Lexer.TokenInfo<Token>> tpis = new ArrayList<Lexer.TokenInfo<Token>>(3);
        // An escape "%%" produces a literal "%" token, never a keyword.
        tpis.add(new MyTokenInfo(Pattern.compile("%%"), new EscapeFactory()));
        tpis.add(new MyTokenInfo(pattern, factory));
        // scan through sequences of whatever does not match 
        tpis.add(
            new MyTokenInfo(
                Pattern.compile("(?s).+"), 
                new LiteralTokenFactory()
            )
        );
        return basicLexer.getTokens(tpis);
    }

    /**
     * Returns template string.
     */
    public String getTemplate() {
        return template;
    }
    
    /**
     * Returns copy of list containing token objects.
     */
    public List<Token> getTokens() {
        // The list is copied, so callers cannot change this lexer's list. The token objects
        // themselves are shared.
        return new ArrayList<Token>(tokens);
    }
    
    /**
     * Convenience method to return all unique keywords contained 
     * in the template.
     * @return unique list of keywords (which do not include the % marker)
     */
    public List<String> getKeywordNames() {
        // Keeps the order of first appearance and skips repeats. For example, "%2 %1 %2" gives
        // ["%2", "%1"].
        final ArrayList<String> placeholders = new ArrayList<String>();
        TokenVisitor visitor = new TokenVisitor() {
            public void visitLiteral(String literal) {}
            
            public void visitKeyword(String keyword) {
                if (! placeholders.contains(keyword)) {
                    placeholders.add(keyword);
                }
            }
        };
        for (Token token : tokens) {
            token.visit(visitor);
        }
        return placeholders;
    }
    
    //-----------------------------------------------------------------
    
    /**
     * Visitor for {@link #tokens}.
     */
    public static interface TokenVisitor {
        /**
         * Called if the token is an unbroken sequence of whatever does 
         * not match an interesting keyword pattern.
         * @param literal the sequence of chars
         */
        void visitLiteral(String literal);
        /**
         * Called if the token matches an interesting keyword pattern.  
         * This could be a placeholder, such as %1.  It could also be a keyword, 
         * such as %n in a shared schema.  This method is invoked for either.
         * @param keyword the keyword (as defined by the pattern)
         */
        void visitKeyword(String keyword);
    }

    /**
     * Interface for tokens used by this lexer: 
     * literals and placeholders (or keywords)
     * are the only kind ever returned; any other matches (i.e., escapes) are 
     * translated to literals.
     */
    public static interface Token {
        /**
         * Visitor pattern invokes <code>visit</code> method on the supplied 
         * {@link TokenVisitor}, calling 
         * exactly one of 
         * {@link TokenVisitor#visitLiteral}
         * or {@link TokenVisitor#visitKeyword}.
         */
        void visit(TokenVisitor visitor);
    }

    /**
     * Token representing unbroken sequence of chars that does not match
     * any interesting keyword pattern.
     */
    private static class LiteralToken implements Token {
        private final String text;
        
        private LiteralToken(String text) {
            super();
            this.text = text;
        }
        
        public void visit(TokenVisitor visitor) {
            visitor.visitLiteral(text);
        }
        
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Token representing sequences matching an interesting keyword pattern.
     * This could be a placeholder, such as %1.  It could also be a keyword, 
     * such as %n in a shared schema.
     */
    private static class KeywordToken 
        implements 
            Token, 
            Comparable<Object> 
    {
        private final String keyword;
        
        private KeywordToken(String keyword) {
            super();
            this.keyword = keyword;
        }

        public void visit(TokenVisitor visitor) {
            visitor.visitKeyword(keyword);
        }
        
        @Override
        public String toString() {
            // Keywords print in angle brackets, for example "<%1>". Literals print as they are.
            return "<" + keyword + ">";
        }
        
        /**
         * Orders by keyword text, so "%10" sorts before "%2". Any argument that is not a
         * KeywordToken throws ClassCastException.
         */
        public int compareTo(Object o) {
            KeywordToken token = (KeywordToken) o;
            return keyword.compareTo(token.keyword);
        }
    }
    
    /**
     * TokenFactory implementation used to create LiteralToken instances.
     */
    private static class LiteralTokenFactory 
        implements Lexer.TokenFactory<Token> 
    {
        public Token createToken(CharSequence tokenString) {
            return new LiteralToken(tokenString.toString());
        }
    }
    
    /**
     * TokenFactory implementation used to create LiteralToken instances 
     * when an escape (i.e., %%) is encountered. 
     */
    private static class EscapeFactory 
        implements Lexer.TokenFactory<Token> 
    {
        public Token createToken(CharSequence tokenString) {
            return new LiteralToken("%");
        }
    }
    
    /**
     * TokenFactory implementation used to create KeywordToken instances.
     */
    private static class KeywordTokenFactory 
        implements Lexer.TokenFactory<Token> 
    {
        public Token createToken(CharSequence tokenString) {
            // Drops the leading "%". The int factory below keeps it.
            return new KeywordToken(tokenString.toString().substring(1));
        }
    }

    /**
     * TokenFactory implementation used to treat distinct but identical 
     * placeholders as the same token.
     */  
    private static class PlaceholderIntTokenFactory 
        implements Lexer.TokenFactory<Token> 
    {
        /**
         * Maps each placeholder number to its single token within one template.
         */
        final Map<Integer, Token> existingTokens = new HashMap<Integer, Token>();
        
        public Token createToken(CharSequence tokenString) {
            // Leading zeros vanish, so "%007" and "%7" map to one token with keyword "%7". Digits
            // beyond int range make parseInt throw NumberFormatException.
            int placeholderNumber = 
                Integer.parseInt(
                    tokenString.subSequence(1, tokenString.length()).toString()
                );
            Token placeholder = existingTokens.get(placeholderNumber);
            if (null != placeholder) {
                return placeholder;
            }
            placeholder = 
                new KeywordToken("%" + placeholderNumber);
            existingTokens.put(placeholderNumber, placeholder);
            return placeholder;
        }
    }

    //-----------------------------------------------------------------

    /**
     * Template that has been tokenized.
     */
    private final String template;
    
    /**
     * Tokens taken from template.
     */
    private final List<Token> tokens;
}
