/*
 * Frames messages on a socket connection to the ESD. Each frame is '!', the ASCII command, '!',
 * the body length as eight zero-padded decimal digits, an optional ';', and then the body.
 * Outgoing text bodies are encoded as ISO-8859-1, and receive reads one frame back into a Message
 * whose body can be read as bytes or as ISO-8859-1 text. Several mailmen may wrap the same socket,
 * so their calls interleave in one shared byte stream. For example, sendString("ABC", "hi") with
 * the semicolon flag set writes !ABC!00000002;hi.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * Facilitates pre-ccm-session communication with the ESD.
 */
public class EsdMailman
{
    public final static String SCCS_ID = "@(#) %full_filespec: EsdMailman.java,2:java:W#1 %";

    private static final String ASCII = "US-ASCII";
    private final static String BODY_ENCODING = "ISO-8859-1";

    private final OutputStream out;
    private final InputStream in;
    /**
     * Decides whether a ';' follows the eight length digits, both when writing a frame and when
     * reading one.
     */
    private final boolean terminateLengthWithSemicolon;

    public EsdMailman(Socket socket, boolean terminateLengthWithSemicolon) throws IOException
    {
	in = socket.getInputStream();
	out = socket.getOutputStream();
	this.terminateLengthWithSemicolon = terminateLengthWithSemicolon;
    }

    public String getBodyEncoding()
    {
	return BODY_ENCODING;
    }

    public void send(String command, byte[] body) throws IOException
    {
	writeCommand(command);
	writeLength(body.length);
	out.write(body);
    }

    public void sendString(String command, String text) throws IOException
    {
	send(command, text.getBytes(BODY_ENCODING));
    }

    public void sendBitFlippedNullTerminatedString(String command, String text)
	    throws IOException
    {
	byte[] bytes = text.getBytes(BODY_ENCODING);
	for (int i = 0; i < bytes.length; i++)
	{
	    // XOR with all ones inverts every bit, so 'A' (0x41) is sent as 0xBE.
	    bytes[i] = (byte)(bytes[i] ^ 0xFFFFFFFF);
	}
	writeCommand(command);
	// The length counts the zero byte written after the body, so five characters announce
	// 00000006; that zero byte is not inverted.
	writeLength(bytes.length + 1);
	out.write(bytes);
	out.write(0);
    }

    private void writeCommand(String command) throws IOException
    {
	out.write('!');
	out.write(command.getBytes(ASCII));
	out.write('!');
    }

    private void writeLength(int length) throws IOException
    {
	// Zero-pads to eight digits, so a length of 42 becomes 00000042.
	out.write(String.format("%08d", Integer.valueOf(length)).getBytes(ASCII));
	if (terminateLengthWithSemicolon)
	    out.write(';');
    }

    public Message receive() throws IOException
    {
	String command = readCommand();
	int length = readLength();
	byte[] data = new byte[length];
	IoUtils.readUntilFull(in, data);
	return new Message(command, data);
    }

    private int readLength() throws IOException
    {
	byte[] lengthBytes = new byte[8]; // Always 8 chars
	IoUtils.readUntilFull(in, lengthBytes);

	String lengthText = new String(lengthBytes, ASCII);
	int length;
	try
	{
	    // parseInt accepts a leading sign, so -0000001 parses and is then rejected by the negative
	    // check below rather than as invalid text.
	    length = Integer.parseInt(lengthText);
	}
	catch (NumberFormatException e)
	{
	    throw new IOException("ESD responded with an invalid length '" +
		    lengthText + "'.");
	}
	if (length < 0)
	{
	    throw new IOException("ESD responded with a negative length '" +
		    lengthText + "'.");
	}
	// The byte after the digits is consumed without its value being checked.
	if (terminateLengthWithSemicolon)
	    in.read(); // Skip the terminating semicolon

	return length;
    }

    private String readCommand() throws IOException
    {
	int i = in.read();
	// End of stream on the first byte is not rejected here; it falls through to the loop, whose
	// next read normally also hits end of stream and raises the closed-connection error.
	if (i != '!' && i != -1)
	{
	    throw new IOException("ESD responded with an unexpected '" + i +
		    "'. Expected '!'.");
	}

	StringBuilder buf = new StringBuilder();
	while (-1 != (i = in.read()))
	{
	    if (i == '!')
	    {
		return buf.toString();
	    }
	    buf.append((char)i);
	}
	throw new IOException(
		"ESD connection closed while being read. " +
		"Partially read command was '" +
		buf.toString() + "'"
		);

    }

    public class Message
    {
	private final String command;
	private final byte[] data;

	private Message(String command, byte[] data)
	{
	    this.command = command;
	    this.data = data;
	}

	public String getCommand()
	{
	    return command;
	}

	/**
	 * Returns a copy so callers cannot change the stored body.
	 */
	public byte[] asBytes()
	{
	    byte[] copy = new byte[data.length];
	    System.arraycopy(data, 0, copy, 0, data.length);
	    return copy;
	}

	public String asString() throws UnsupportedEncodingException
	{
	    return new String(data, BODY_ENCODING);
	}

    }
}
