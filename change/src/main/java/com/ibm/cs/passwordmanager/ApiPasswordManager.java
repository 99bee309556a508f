/*
 * Encrypts and decrypts password strings with AES, using a key derived by PBKDF2 from a pass
 * phrase built once, at class load, from a fixed prefix plus the local host name. encrypt returns
 * the ciphertext as Base64, and decrypt reverses that, so a value round-trips only where the host
 * name yields the same key. main encrypts its first argument and prints both forms.
 */
package com.ibm.cs.passwordmanager;

import com.ibm.xml.crypto.util.Base64;

import java.net.InetAddress;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiPasswordManager {
	private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static String passString = null;
	private static char[] passPhrase = null;

	static {
		String hostName = null;
		try {
			// Lookup failures are swallowed; together with the null or empty check below, this
			// guarantees the pass phrase always gets some host part.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}

		if ((hostName == null) || (hostName.equals("")))
			hostName = "hostname";

		// the pass phrase is bound to the local host name
		passString = "PASSPHRASE_PLACEHOLDER" + hostName;

		passPhrase = passString.toCharArray();
	}

	public String encrypt(String pw) {
		SecretKeyFactory factory = null;
		SecretKey secretKey = null;
		SecretKeySpec key = null;
		String xstring = "";
		try {
			// The key is derived again on every call: 65536 PBKDF2 iterations and a 128-bit length
			// give a 16-byte AES key. decrypt must use identical parameters, or values from
			// encrypt cannot be read back.
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			secretKey = factory.generateSecret(new PBEKeySpec(passPhrase, salt,
					65536, 128));
			key = new SecretKeySpec(secretKey.getEncoded(), "AES");

			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			// The password is encoded as UTF-8 here, and decrypt decodes with the same charset.
			byte encval[] = c.doFinal(pw.getBytes("UTF-8"));

			return String.valueOf(Base64.encode(encval));
		} catch (Exception ex) {
			System.out
					.println("Encryption failed for unknown reason. Contact your administrator."
							+ ex);
		}
		// Reached only after a failure, which is printed to stdout, so callers get an empty string
		// here, while decrypt returns null on failure.
		return xstring;
	}

	public String decrypt(String pw) {
		SecretKeyFactory factory = null;
		SecretKey secretKey = null;
		SecretKeySpec key = null;
		String pwstring = null;

		try {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			secretKey = factory.generateSecret(new PBEKeySpec(passPhrase, salt,
					65536, 128));
			key = new SecretKeySpec(secretKey.getEncoded(), "AES");

			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, key);

			// pw must be Base64 text produced by encrypt under the same pass phrase; otherwise
			// decoding or doFinal throws and the method returns null.
			byte decval[] = c.doFinal(Base64.decode(pw));
			pwstring = new String(decval, "UTF-8");
		} catch (Exception ex) {
			System.out
					.println("Decryption failed for unknown reason. Contact your administrator."
							+ ex);
		}
		return pwstring;
	}

	public static final void main(String[] args) {
		String orgpw = null;

		if (args.length < 1) {
			System.out
					.println("Wrong number of parameters are passed. Correct format is 'java -jar encrypt.jar <cleartextpassword>");
			return;
		}
		orgpw = args[0];

		ApiPasswordManager pwm = new ApiPasswordManager();

		String encpw = pwm.encrypt(orgpw);

		System.out.println("The clear text password is \"" + orgpw + "\"");
		System.out.println("The encrypted password is \"" + encpw + "\"");
	}
}
