/*
 * Turns template text containing WSLET comment tags into output by running the tagged wslets.
 * parse splits the text into an ordered list of literal strings and prototype Wslet objects held
 * in templateComponents. expand walks that list, writing strings as they are and running a new
 * instance of each wslet with the caller's global params. parse must run before expand, and each
 * parse replaces the previous list; in generate-only mode just PTGenerate tags become wslets and
 * other tags stay literal text.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.StopWatch;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * JSP Template Parser Class
 */
public class TemplateParser
{
    static final Logger log = Logger.getLogger(TemplateParser.class);
    
    /**
     * The upper, lower and mixed start markers all have ten characters, so parse can skip
     * WSLET_START_ID.length() past the "<!-- WSLET" prefix of whichever form matched.
     */
    private static final String WSLET_START_ID          = "<!-- WSLET";
    private static final String mixed_WSLET_START_ID    = "<!-- Wslet";
    /**
     * findWsletEndPos compares this case-insensitively, so "/wslet -->" also closes a tag.
     */
    private static final String WSLET_END_ID            = "/WSLET -->";
    private static final String WSLET_GEN_ID            = "<!-- WSLET CODE=PTGenerate";
    private static final String mixed_WSLET_GEN_ID      = "<!-- Wslet CODE=PTGenerate";

    private boolean             generateOnly;
    /**
     * Null until the first parse, which expand checks; holds strings for literal text and Wslet
     * prototypes for tags, in template order.
     */
    private ArrayList           templateComponents;
    private WsletParser         wsletParser;

    /**
     * Default constructor, parsers will wake up all wslets in a template.
     */
    public TemplateParser()
    {
        this(false);
    }

    /**
     * true makes parse turn only PTGenerate tags into wslets; the no-argument constructor passes
     * false.
     */
    public TemplateParser(boolean processGeneratesOnly)
    {
        wsletParser = new WsletParser();
        
        this.generateOnly = processGeneratesOnly;
    }

    /*
     * Public Methods
     */
    /**
     * Parses and expands a template
     */
    public String evaluate(Hashtable globalParams, String template) throws WsletException
    {
        this.parse(template);
        return this.expand(globalParams);
    }

    /**
     * Parses and expands a template file
     */
    public String evaluate(Hashtable globalParams, File template) throws WsletException
    {
    	globalParams.put("Loaded_File", template.getName());
    	// Every occurrence of the change home path is removed, so /opt/change/tpl/a.jsp under home
    	// /opt/change becomes /tpl/a.jsp.
    	globalParams.put("Loaded_File_Path", template.getAbsolutePath().replace( PTUtility.getChangeHome() , ""));
        String token = (String)globalParams.get("token");
        // Parse and expand are timed as separate Profiler sections, and each logEnd sits in a
        // finally so the section closes even when the step throws.
        Profiler.logBegin(token, "parse");
        try 
        {
        	this.parse(template);
        }
        finally 
        {
        	Profiler.logEnd(token);
        }
        Profiler.logBegin(token, "expand");
        try 
        {
        	return this.expand(globalParams);
        }
        finally 
        {
        	Profiler.logEnd(token);
        }
    }

    /**
     * Parses and expands a template. Writes output directly to 'out'.
     */
    public void evaluate(Hashtable globalParams, String template, Writer out) throws WsletException
    {
        this.parse(template);
        this.expand(globalParams, out);
    }

    /**
     * Parses and expands a template file. Writes output directly to 'out'.
     */
    public void evaluate(Hashtable globalParams, File template, Writer out) throws WsletException
    {
    	// Unlike the String-returning File overload, this one records no Profiler sections.
    	globalParams.put("Loaded_File", template.getName());
    	globalParams.put("Loaded_File_Path", template.getAbsolutePath().replace( PTUtility.getChangeHome() , ""));
        this.parse(template);
        this.expand(globalParams, out);
    }

    public void parse(String template) throws WsletException
    {
        int wsletStartPos;
        int currentPos;
        int wsletEndPos;
        
        templateComponents = new ArrayList();
        
        // A null template leaves an empty list rather than null, so a later expand writes nothing
        // instead of failing the parse-before-expand check.
        if ( template == null )
        {
            return;
        }
        
        currentPos = 0;

        while ( true )
        {
            /* Find the next beginning WSLET ID */
            wsletStartPos = findWsletStartPos( template, currentPos );

            if ( wsletStartPos < 0 )
            {
                /* No More WSLETs ... */
                break;
            }

            /* Extract the block of HTML before the WSLET and add it to the vector */
            String strBlock = template.substring(currentPos, wsletStartPos);
            // Adjacent tags leave an empty gap, which is skipped so no empty strings are stored.
            if ( strBlock.length() > 0 )
            {
                templateComponents.add(strBlock);
            }

            /* Set the position counter right after the WSLET start ID */
            currentPos = wsletStartPos + WSLET_START_ID.length();

            /* Find the ending WSLET ID */
            wsletEndPos = findWsletEndPos( template, currentPos );

            /* Extract the WSLET code and add it to the vector */
            String wsletCode = template.substring(wsletStartPos, wsletEndPos);

            // The tag text runs from the start marker through the end marker; findWsletEndPos has
            // already thrown if no end marker follows. In generate-only mode a tag failing
            // isPTGenerateWslet is stored as that raw text, so it reappears unchanged in the
            // output.
            if ( ( generateOnly == false ) || ( generateOnly == true && isPTGenerateWslet(wsletCode) == true ) )
            {
                /* Look for a WSLET that implements the wslet Code */
                Wslet theWslet = wsletParser.wslet(wsletCode);
                // This Wslet serves only as a prototype: expand makes a new instance of its class
                // for each run and reuses just its local params table.
                templateComponents.add(theWslet);
            } else
            {
				templateComponents.add(wsletCode);            	
            }
            
            /* Set the position counter immediately after the WSLET end ID */
            currentPos = wsletEndPos;
        }
        
        // Text after the last tag, or the whole template when it has no tags.
        String remainingStr = template.substring(currentPos, template.length());
        if ( remainingStr.length() > 0 )
        {
            templateComponents.add(remainingStr);
        }
    }

    public void parse(File template) throws WsletException
    {
        try
        {
            // Files are read as UTF-8; an IOException becomes a WsletException that keeps only its
            // message.
            this.parse(PTUtility.loadFile(template, "UTF-8"));
        } catch ( IOException ioExc )
        {
            throw new WsletException("Failed to parse file due to IO error: " + ioExc.getMessage() );
        }
    }

    public String expand(Hashtable globalParams) throws WsletException
    {
        StringWriter out;
        
        out = new StringWriter();
        expand(globalParams, out);
        
        return out.toString();
    }

    /**
     * Expands all parsed components, writing the output to 'out'.
     */
    public void expand(Hashtable globalParams, Writer out) throws WsletException
    {
        Object component;
		Wslet wslet;

        if ( templateComponents == null )
        {
            throw new IllegalStateException("Method sequence violation: Must invoke parse() before expand()");
        }

        // The request token keys the Profiler entries written for each wslet run.
        final String token = (String)globalParams.get("token");

        try
        {
            for (int i=0; i < templateComponents.size(); i++)
            {
                component = templateComponents.get(i);
                if ( component instanceof Wslet )
                {
                    wslet = (Wslet)component;

                    // Create a distinct Wslet for benefit of any Wslet with instance data.
                    wslet = (Wslet)wslet.getClass().newInstance();
                    // The instance created just above needs a public no-argument constructor; it
                    // receives the prototype's own local params Hashtable by reference, not a
                    // copy.
                    wslet.setLocalParams(((Wslet)component).getLocalParams());
                    // All wslets in one expansion share the caller's global params table, so
                    // values a wslet adds there are visible to later wslets and to the caller.
                    wslet.setGlobalParams(globalParams);
                    
                    Profiler.logBegin(token, 2, wslet.getClass().getName()+ ".doRun");
                    StopWatch sw = new StopWatch();
                    String buf;
                    try
                    {
                        buf = wslet.doRun();
                    }
                    finally
                    {
                        Profiler.logEnd(token);
                        // The stopwatch starts before doRun; in the finally, the wslet's class and
                        // local params are logged when the run took at least the profiler's
                        // sub-threshold, even if doRun threw.
                        if (sw.readMillis() >= Profiler.getSubThresholdMs())
                        {
                            Profiler.log(token, 2, "Slow wslet details: " + wslet.toString());
                        }                        
                    }
                    
                    // A null result writes nothing; the note about it is logged at info level, and
                    // only when debug logging is enabled.
                    if ( buf != null )
                    {
                        out.write(buf);
                    } else
                    {
                        if ( log.isDebugEnabled() )
                        {
                            log.info("Warning: The wslet '" + wslet.getClass().getName() + "' returned null");
                        }
                    }
                } else
                {
                    // Literal text, and in generate-only mode the untouched tag text, is written
                    // unchanged.
                    out.write(component.toString());
                }
            }
        } catch ( IOException ioExc )
        {
            throw new WsletException("Failed to expand file due to an IO error: " + ioExc.getMessage());
        } catch ( Exception exc )
        {
            // Every other failure, including a WsletException from doRun or a failed
            // instantiation, is logged and rewrapped with a generic message, keeping the original
            // message as the description.
            log.error("WSLET failure", exc);
            throw new WsletException("Failed to expand file due to java error", exc.getMessage());
        }
    }
       
    /*
     * Private Methods
     */
    /**
     * Point to the position of the "<!-- WSLET" token within the template.
     */
    private int findWsletStartPos(String template, int startPos)
    {
        // Stays -1 when none of the forms occurs at or after startPos, which ends parse's loop.
        int wsletStartPos = -1;
        
        // Each form is searched in turn: upper case, then all lower case, then "Wslet". The
        // earliest one in the template wins.
        if ( generateOnly == true )
        {
            // In generate-only mode only the PTGenerate forms are searched, so other tags are
            // passed over and end up inside literal text.
            wsletStartPos = template.indexOf(WSLET_GEN_ID, startPos);
            int otherPos = template.indexOf(WSLET_GEN_ID.toLowerCase(), startPos);
            if ( otherPos >= 0 && ( wsletStartPos < 0 || otherPos < wsletStartPos ) )
            {
                wsletStartPos = otherPos;
            }
            
            otherPos = template.indexOf(mixed_WSLET_GEN_ID, startPos);
            if ( otherPos >= 0 && ( wsletStartPos < 0 || otherPos < wsletStartPos ) )
            {
                wsletStartPos = otherPos;
            }

        } else
        {
            wsletStartPos = template.indexOf(WSLET_START_ID, startPos);
            int otherPos = template.indexOf(WSLET_START_ID.toLowerCase(), startPos);
            if ( otherPos >= 0 && ( wsletStartPos < 0 || otherPos < wsletStartPos ) )
            {
                wsletStartPos = otherPos;
            }
            
            otherPos = template.indexOf(mixed_WSLET_START_ID, startPos);
            if ( otherPos >= 0 && ( wsletStartPos < 0 || otherPos < wsletStartPos ) )
            {
                wsletStartPos = otherPos;
            }

        }
        
        return wsletStartPos;
    }
    
    /**
     * Point to the position right after the "/WSLET -->" token within the template.
     * End tags inside quotes are skipped.
     */
    private int findWsletEndPos(String template, int startPos) throws WsletException
    {
        int currentPos;
        char currentQuote;
        int maxPos;
        boolean isDone;
        char currentChar;
        
        currentPos = startPos;
        // Holds the open quote character, or 0 outside quotes; a quote of the other kind does not
        // close it, so the apostrophe in T="it's" is ignored.
        currentQuote = 0;
        maxPos = template.length();
        isDone = false;
        
        while ( (currentPos < maxPos) && (isDone == false) )
        {
            currentChar = template.charAt(currentPos);
            
            switch ( currentChar )
            {
                case '"':
                case '\'':
                    if ( currentQuote == 0 )
                    {
                        currentQuote = currentChar;
                    } else
                    {
                        if ( currentQuote == currentChar )
                        {
                            currentQuote = 0;
                        }
                    }
                    break;

                case '/':
                    if ( currentQuote == 0 )
                    {
                        // Only a '/' outside quotes is tested, so in CODE=X T="a /WSLET -->"
                        // /WSLET --> the tag ends at the second marker; the returned index is just
                        // past it.
                        if ( template.regionMatches(true, currentPos, WSLET_END_ID, 0, WSLET_END_ID.length()) == true )
                        {
                            isDone = true;
                            return currentPos + WSLET_END_ID.length();
                        }
                    }
                    break;
            }
            
            currentPos += 1;
        }

        // Reached when the text ends before an unquoted end marker, including when a quote is
        // never closed.
        throw new WsletException("Malformed wslet: missing end tag");
    }
    
    /**
     * Returns <code>true</code> if the PTGenerate code is in the Wslet tag.
     */
    private boolean isPTGenerateWslet(String wsletTag)
    {
        if ( wsletTag == null || wsletTag.length() == 0 )
        {
            return false;
        }
        
        // Pos of char immediately before where substring should start.
        int start = 
        		WSLET_START_ID.length() +
        		" ".length();
        
        // Is substring "code=" immediately following?
        if ( wsletTag.regionMatches(
        				true, 
        				start, 
        				"code=",
        				0, 
        				"code=".length()) == false )
        {
            // The tag must have the ten-character marker, exactly one space, then code= in any
            // case, so start is 11; two spaces or another param first make it fail.
            return false;
        }

        
        // Move past "code=".
        start += "code=".length();
        
        // Now, do we have 'PTGenerate' in the following string?
        if ( wsletTag.startsWith("PTGenerate", start))
        {
            // start is now 16, just past code=; an unquoted PTGenerate here matches
            // case-sensitively.
            return true;
        }
        
        char previousChar = wsletTag.charAt(start);
        
        // Any double-quoted code value is accepted without checking the name, e.g. <!-- WSLET
        // CODE="PTGenerate" has '"' at index 16.
        if ( previousChar == '"' )
        {
            return true;
        }
        
        // A single-quoted value must be exactly 'PTGenerate' to match.
        if ( previousChar == '\'' )
        {
        	String quotedCode = ("'"+"PTGenerate"+"'");
        	if (wsletTag.startsWith(quotedCode, start))
        	{
        		return true;
        	}
        }
        
        return false;
    }

}
