package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lines of a file in reverse order, starting at the last line.
 *
 */
public class ReverseLineReader
    implements Closeable
{
    
    public static final String SCCS_ID = "@(#) %full_filespec: ReverseLineReader.java,4:java:W#1 %";
    
    private final ReverseFileChunker chunker;
    /**
     * Lines are held in file order. The next line to return is taken from the end.
     */
    private final List bufferedLines = new ArrayList(512);
    private final Charset charset;
    private final ByteBuffer buffer;
    
    /**
     *
     * @param file
     * @param charset
     * @param bufferSize
     * @throws IOException
     */
    public ReverseLineReader(File file, Charset charset, int bufferSize)
        throws IOException
    {
        this.charset = charset;
        buffer = ByteBuffer.allocate(bufferSize);
        // The chunker owns the channel, and close releases it.
        chunker = new ReverseFileChunker(new FileInputStream(file).getChannel());
    }
    
    /**
     *
     * @return the last buffered line, or <code>null</code> if none is left
     */
    private String getNextBufferedLine()
    {
        if (!bufferedLines.isEmpty())
        {
            // The last element is the line nearest the end of the file.
            return (String) bufferedLines.remove(bufferedLines.size() - 1);
        }
        return null;
    }

    /**
     * Breaks the passed buffer into lines by the end line character(s).
     * No whitespace is trimmed.
     * @throws IOException
     * @param buffer
     * @param charset
     * @return A list of lines separated by the \n character.
     */
    private static List breakBufferIntoLines(ByteBuffer buffer, Charset charset)
        throws IOException
    {
        List lines = new ArrayList(512);

        ByteArrayInputStream is = new ByteArrayInputStream(buffer.array(),
            buffer.arrayOffset(), buffer.remaining());
        BufferedReader reader = 
            new BufferedReader(new InputStreamReader(is, charset));

        String line;
        while ((line = reader.readLine()) != null)
        {
            lines.add(line);
        }
        
        // The whole buffer is marked consumed, so compact leaves it empty for the next chunk.
        buffer.position(buffer.limit());
        
        return lines;
    }
    
    /**
     * 
     * @throws IOException
     */
    private void bufferLines()
        throws IOException
    {
        
        if (-1 == chunker.read(buffer))
        {
            return;
        }
        
        buffer.flip();
        int firstLineBytes = 0;
        while (firstLineBytes < buffer.limit() && buffer.get(firstLineBytes) != '\n'
            && buffer.get(firstLineBytes) != '\r')
        {
            firstLineBytes++;
        }
        List lines = breakBufferIntoLines(buffer, charset);
        buffer.compact();
        
        if (lines.isEmpty())
        {
            return;
        }
        
        // The first line of a chunk may begin mid-line. Its bytes are handed back through forwind,
        // so the next chunk ends with them and reads the whole line. A chunk holding a single line
        // is kept as is, so a line longer than the buffer comes back in pieces.
        if (lines.size() > 1 && !chunker.isEmpty())
        {
            // The first line is probably a partial line
            lines.remove(0);
            
            chunker.forwind(firstLineBytes);
        }
        
        // Lines are inserted at the front because they come before any lines already buffered.
        bufferedLines.addAll(0, lines);
    }

    /**
     * Returns a single line of text read in reverse from 
     * the end of the file.  The end-line character 
     * is omitted.  No whitespace is trimmed.
     * @return The line or <code>null</code> if the EOF has been reached.
     */
    public String readLine()
        throws IOException
    {
        String line = getNextBufferedLine();
        if (null != line)
        {
            return line;
        }
        // If no lines were added, the second lookup returns null, which signals the start of the
        // file.
        bufferLines();
        return getNextBufferedLine();
    }

    /**
     * {@inheritDoc}
     */
    public void close() 
        throws IOException
    {
        chunker.close();
    }
}
