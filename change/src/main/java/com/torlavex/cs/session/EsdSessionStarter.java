/*
 * Starts a new CM session by talking to the ESD over a socket and then binding the result to an
 * RFC connection. startBackendSession opens the socket, runs the handshake in startUiViaEsd and
 * wraps the resulting interface in a BackendSession; the socket is closed only if that step fails.
 * The handshake is a strict sequence on one socket: a first WEBUIE frame, the user name, a key
 * exchange carrying the encrypted password, the inverted startup command line, two replies, the
 * callback address, and then the reply with the new session's address. Failures become session
 * exceptions with localized messages.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalAddressException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionManager;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;
import com.torlavex.cm.util.ACNP;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Communicates with the CM Engine (ESD) to start new sessions.
 */
public class EsdSessionStarter
{
    public static final String SCCS_ID =
	"@(#) %full_filespec: EsdSessionStarter.java,7:java:W#1 %";

    // ESD protocol response tokens
    private static final String FAIL = "FAIL";
    private static final String SUCCESS = "SUCCESS";

    // ESD protocol commands
    private static final String WEBUIE = "WEBUIE";
    private static final String RFC_ADDRESS = "RFC_ADDRESS";

    final static Logger log = Logger.getLogger(EsdSessionStarter.class);

    private final TransactionSettings tx;

    public EsdSessionStarter(TransactionSettings tx) throws Exception
    {
	this.tx = tx;
    }

    public BackendSession startBackendSession(String server, int esdPort,
	    String database)
    {
	try
	{
	    Socket s = new Socket(server, esdPort);
	    BackendSession rc = null;
	    try
	    {
		rc = new BackendSession(startUiViaEsd(s, database));
	    }
	    finally
	    {
		// rc stays null when startUiViaEsd or the BackendSession constructor throws, and only then
		// is the socket closed, because on success addConnectionToEsdSession keeps using it.
		if (rc == null)
		{
		    IoUtils.closeQuietly(s);
		}
	    }
	    try
	    {
		rc.registerPermanentRfcConnection();
	    }
	    catch (CcmIOException e)
	    {
		log.error("Unable to establish a permanent RFC connection "
			+ "to the new session. The session should work fine, "
			+ "but may not exit properly when Rational Change "
			+ "shutdown. ( " + e.getMessage() + ")");
	    }
	    return rc;
	}
	catch (UnknownHostException e)
	{
	    throw new UnknownSessionHostException(PTUtility.getStringProvider()
		    .getResourceString("sessionFailedEsdHostXUnreachable",
			    server), e);
	}
	catch (IOException e)
	{
	    log.warn("ESD communication error: " + e.getMessage());
	    throw new SessionException(PTUtility.getStringProvider()
		    .getResourceString("sessionFailedEsd"), e);
	}
    }

    private AccentUserInterface startUiViaEsd(Socket socket, String database)
	    throws IOException
    {
	// Both mailmen wrap the same socket; noLengthFinalizer writes lengths without ';' and
	// esdMailman with it, and each step below uses the form it calls for.
	EsdMailman noLengthFinalizer = new EsdMailman(socket, false);
	EsdMailman esdMailman = new EsdMailman(socket, true);

	noLengthFinalizer.sendString(WEBUIE,
		"only the command matters; this body is discarded");
	noLengthFinalizer.sendString(WEBUIE, tx.getSessionUsername());
	writeEncryptedPassword(noLengthFinalizer, tx.getSessionPassword());
	String startupCommand = createStartupCommand(database);
	noLengthFinalizer.sendBitFlippedNullTerminatedString(WEBUIE,
		startupCommand);

	// The two replies are read in this order and their contents dropped; the first is framed
	// without ';', the second with it.
	noLengthFinalizer.receive();
	esdMailman.receive();

	try
	{
	    RFC_ConnectionManager connectionManager =
		    RFC_ConnectionManager.getDefaultConnectionManager();

	    // Register our callback address
	    esdMailman.sendString(RFC_ADDRESS,
		    connectionManager.getAddress().toString());

	    try
	    {
		// We will connect with the new session through this address
		RFC_Address processAddress =
			parseNewSessionAddress(
				noLengthFinalizer.receive().asString());

		connectionManager.addConnectionToEsdSession(processAddress,
			socket);
		return new AccentUserInterface(processAddress);
	    }
	    catch (IOException e)
	    {
		log.debug("CM session failed to start", e);
		throw new SessionException(PTUtility.getStringProvider()
			.getResourceString("sessionFailedEsd"));
	    }
	}
	catch (CcmException e)
	{
	    // CcmException text is rethrown as IOException so that startBackendSession reports it
	    // through its ESD communication error path.
	    throw new IOException(e.getErrorStackAsString());
	}
    }

    /**
     * Encrypts the password using public key cryptography where ESD generates
     * *and shares* the public key with us. This practice is not
     * cryptographically sound as it is vulnerable to eavesdropping and
     * man-in-the-middle attacks. However, the message payloads will still be
     * opaque to casual observers.
     */
    private static void writeEncryptedPassword(EsdMailman noLengthFinalizer,
	    char[] password) throws IOException
    {
	ACNP acnp = new ACNP();

	// Our public key from ACNP is sent first, and the reply supplies the ESD's key.
	noLengthFinalizer.send(WEBUIE, acnp.getEncodedPublicKey());
	byte[] otherKey = noLengthFinalizer.receive().asBytes();

	// The reply holds a 4 byte bootstrap key followed by the ESD's public key
	final byte[] SECRET_BOOTSTRAP_KEY = new byte[4];
	// A 100-byte reply leaves a 96-byte ESD key after its first four bytes; a reply shorter than
	// four bytes makes the array size negative and throws.
	byte[] realOtherKey = new byte[otherKey.length - SECRET_BOOTSTRAP_KEY.length];
	System.arraycopy(otherKey, 0, SECRET_BOOTSTRAP_KEY, 0, SECRET_BOOTSTRAP_KEY.length);
	System.arraycopy(otherKey, SECRET_BOOTSTRAP_KEY.length, realOtherKey, 0, realOtherKey.length);
	byte[] passBytes = encodeChars(password, noLengthFinalizer.getBodyEncoding());
	// The plaintext is the four bootstrap bytes followed by the ISO-8859-1 password bytes.
	byte[] secretPayload = new byte[SECRET_BOOTSTRAP_KEY.length + passBytes.length];
	try
	{
	    System.arraycopy(SECRET_BOOTSTRAP_KEY, 0, secretPayload, 0, SECRET_BOOTSTRAP_KEY.length);
	    System.arraycopy(passBytes, 0, secretPayload, SECRET_BOOTSTRAP_KEY.length, passBytes.length);
	    try
	    {
		acnp.setOtherKey(realOtherKey);
		noLengthFinalizer.send(WEBUIE, acnp.encrypt(secretPayload));
	    }
	    catch (InvalidKeyException e)
	    {
		throw new ChangeRuntimeException(e);
	    }
	}
	finally
	{
	    // Both plaintext buffers are zeroed whether or not encryption and sending succeed.
	    Arrays.fill(passBytes, (byte) 0);
	    Arrays.fill(secretPayload, (byte) 0);
	}
    }

    private static byte[] encodeChars(char[] chars, String encoding)
    {
	try
	{
	    // A character that ISO-8859-1 cannot represent makes the encoder throw, which surfaces as
	    // ChangeRuntimeException.
	    return Charset.forName(encoding).newEncoder().
		  encode(CharBuffer.wrap(chars)).array();
	}
	catch (CharacterCodingException e)
	{
	    throw new ChangeRuntimeException(e);
	}
    }

    private static RFC_Address parseNewSessionAddress(String responseString)
	    throws CcmIllegalAddressException
    {
	// A reply of FAIL followed by text logs that text, while a bare FAIL logs nothing; both end
	// the start with a SessionException.
	if (responseString.startsWith(FAIL))
	{
	    if (responseString.length() > FAIL.length())
		log.error("Failed to start session through ESD. " +
			responseString.substring(FAIL.length()));
	    throw new SessionException(PTUtility.getStringProvider()
		    .getResourceString("sessionFailedEsd"));
	}

	if (responseString.startsWith(SUCCESS))
	{
	    // Everything after the SUCCESS prefix is taken as the address text.
	    String address = responseString.substring(SUCCESS.length());
	    return new RFC_Address(address);
	}

	throw new SessionException(PTUtility.getStringProvider()
		.getResourceString("sessionFailedEsdUnexpectedResultX",
			responseString));
    }

    private String createStartupCommand(String database)
    {
	StringBuilder buf = new StringBuilder();
	// For database /db/x and optional arguments -a, the result is -nogui -m -q -d /db/x -a -level
	// 1 -web.
	buf.append("-nogui -m -q -d ");
	buf.append(database);
	buf.append(" ");
	buf.append(tx.getOptionalStartArgs());
	buf.append(" -level 1 -web");
	return buf.toString();
    }
}
