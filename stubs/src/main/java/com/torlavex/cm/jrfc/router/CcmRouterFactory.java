/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.router;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalAddressException;
import com.torlavex.cm.jrfc.RFC_Address;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the CM router of an installation: its address (host:port) is the last line of
 * etc/.router.adr under the installation's home (etc/_router.adr on Windows). One router client
 * is kept per address.
 */
public final class CcmRouterFactory {
	private static final Map<RFC_Address, CcmRouter> ROUTERS = new HashMap<RFC_Address, CcmRouter>();

	private CcmRouterFactory() {
	}

	public static CcmRouter getCcmRouter(File ccmHome) throws CcmException {
		String name = System.getProperty("os.name", "").indexOf("Windows") != -1 ? "_router.adr" : ".router.adr";
		File file = new File(new File(ccmHome, "etc"), name);
		String last = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().length() > 0) {
						last = line.trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new CcmIOException("Cannot read the CM router address from " + file + ": " + e.getMessage(), e);
		}
		if (last == null) {
			throw new CcmIllegalAddressException("No CM router address in " + file);
		}
		RFC_Address address = new RFC_Address(last);
		synchronized (ROUTERS) {
			CcmRouter router = ROUTERS.get(address);
			if (router == null) {
				router = new CcmRouter(address);
				ROUTERS.put(address, router);
			}
			return router;
		}
	}
}
