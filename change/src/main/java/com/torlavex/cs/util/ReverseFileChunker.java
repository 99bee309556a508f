package com.torlavex.cs.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Used to read bytes from a file in reverse order, chunk by chunk,
 * starting at the end of the file.
 */
class ReverseFileChunker implements ReadableByteChannel
{
    public static final String SCCS_ID = "@(#) %full_filespec: ReverseFileChunker.java-2:java:W#1 %";
    
    private final FileChannel channel;
    private final long fileLength;
    /**
     * masterPosition and masterBytesLeft are equal throughout. Both count the bytes before the
     * current position that have not yet been returned.
     */
    private long masterPosition;
    private long masterBytesLeft;    
    
    /**
     *
     * @param channel
     * @throws IOException
     */
    public ReverseFileChunker(FileChannel channel)
        throws IOException
    {
        this.channel = channel;
        this.fileLength = channel.size();
        masterPosition = fileLength;
        masterBytesLeft = fileLength;
    }
    
    /**
     *
     * @return <code>true</code> if the entire file has been read
     */
    public boolean isEmpty()
    {
        return 0 == masterBytesLeft;
    }

    /**
     * Moves the read position forward so the given bytes are read again.
     * @param bytes
     */
    public void forwind(int bytes)
    {
        // Example: in a 1000-byte file, after reading down to 600, forwind(50) moves to 650. The
        // next read then ends at 650. The move is capped at the file end.
        masterPosition += bytes;
        masterBytesLeft += bytes;
        if (masterPosition > fileLength)
        {
            masterPosition = fileLength;
            masterBytesLeft = fileLength;
        }
    }
    
    /**
     * Handles updating the position of the buffer.
     * {@inheritDoc}
     */
    public int read(ByteBuffer buffer)
        throws IOException
    {
        if(0 >= masterBytesLeft)
        {
            return -1;
        }
        
        // The chunk is the smaller of the buffer space and the bytes left. For example, at 600
        // with 256 free, the read covers bytes 344 to 599.
        int readLimit = buffer.remaining() > masterBytesLeft
            ? (int) masterBytesLeft : buffer.remaining();
        // The limit stops the channel from reading past the chunk into bytes that were already
        // returned.
        buffer.limit(buffer.position() + readLimit);

        masterPosition -= readLimit;
        channel.position(masterPosition);

        int bytesRead = 0;

        while (bytesRead < readLimit)
        {
            int currentReadBytes = channel.read(buffer);
            if(-1 == currentReadBytes)
            {
                return -1;
            }
            bytesRead += currentReadBytes;
        }
        
        masterBytesLeft -= bytesRead;
        
        return readLimit;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException
    {
        this.channel.close();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOpen()
    {
        return channel.isOpen();
    }
    
    
}
