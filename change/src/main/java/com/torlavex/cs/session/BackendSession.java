package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmError;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalAddressException;
import com.torlavex.cm.errorapi.CcmInvalidMethodException;
import com.torlavex.cm.jrfc.AccentCallable;
import com.torlavex.cm.jrfc.CcmJRFCErrorDef;
import com.torlavex.cm.jrfc.CcmJRFCException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;

import org.apache.log4j.Logger;

// TODO: Handle our own exceptions here
class BackendSession {
	
	static final Logger log = Logger.getLogger(BackendSession.class);
	
	static {
		// Used to verify if web_session class name is already in use
		try {
			// Creating the confirmer publishes web_session. Any exception, including a name
			// already in use, is swallowed so that class loading still succeeds.
			new WebSessionConfirmer();
		} catch (Exception e) {
			// Occurs when class name is already in use.
			//
			// TODO: Is the assumption that this is the correct action?
		}
	}
	
	/**
	 * Callable that answers web_session with true. publish must come before ready(); ready() is
	 * reached only if publish did not throw.
	 */
	public static class WebSessionConfirmer extends AccentCallable {
		
		public WebSessionConfirmer() throws CcmJRFCException, CcmIOException {
			super("ccm");
			try {
				publish("web_session", new RfcConstructor[] {}, Acc_Boolean.getRfcType());
			} catch (CcmInvalidMethodException e) {
				log.error("Caught CcmInvalidMethodException when attempting to register web_session", e);
				// A failed publish is logged and rethrown as CcmJRFCException, which keeps within
				// the constructor's declared exceptions.
				CcmError err = new CcmError( CcmJRFCErrorDef.INVALID_METHOD, (String[])null, null, null);
				throw new CcmJRFCException(err);
			}
		    ready();
		}
		
		public Acc_Boolean web_session() {
			return Acc_Boolean.getBoolean(true);
		}

	}
		
	//
	// API Wrapping
	//
	
	void registerPermanentRfcConnection() throws CcmIOException {
		// Passes this side's local address to the UI. Logging is suppressed, but a failure still
		// propagates to the caller.
		uiCall("uiscontext", "Uis_register_permanent_conn", 
				new RFC_Argument[] { new Acc_String(ui.getLocalAddress().toString())},
				Acc_Void.getRfcType(),
				true);
	}
	
	public void closePermanentRfcConnection() {
		ui.close();
	}
	
	/**
	 * Assigned exactly once in each constructor. Both constructors either set it or throw.
	 */
	private final AccentUserInterface ui;

	
	//
	// ctors
	//
	
	public BackendSession(AccentUserInterface ui) {
		this.ui = ui;
	}
	
	public BackendSession(String uiTcpAddr) throws CcmException {
		RFC_Address uiAddr;
		try {
			// TODO: Instead of requiring a string as a constructor parameter,
			// consider simply supplying hostname or IP and port.  This way
			// Certificates can also be passed in if we decide to go that 
			// route in the future--in which case, only the constructor
			// implementation needs to be updated--not every caller of the
			// constructor
			uiAddr = new RFC_Address(uiTcpAddr);
		}
		catch (CcmIllegalAddressException e) {
			log.error("Failed to create RFC_Address:", e);
			// Logged and then rethrown unchanged, so callers still see the address error itself.
			throw e;
		}
		
		try {
			ui = new AccentUserInterface(uiAddr);
		} catch (CcmException ex) {
			// interface between middle tier and CCM server
			log.error("Failed to create CommandInterfaceJUI:", ex);
			throw ex;
		}
		
	}

	// Delegate method to uis objects
	<T extends Acc_Object> T uiCall(String context,
									String entryPoint,
									RFC_Argument[] args,
									RFCType<T> returnType) throws CcmIOException {
		// Uses the default behavior: failures are logged before they are rethrown.
		return uiCall(context, entryPoint, args, returnType, false);
	}
	
	// The suppressLog argument should only be used by the caller when
	// the anticipated exception stems from a valid, non-bug operation --
	// for example when determining if a web session was already started.
	// 
	// In most cases, clients of this method should accept the default 
	// behavior (suppressLog == false).
	 <T extends Acc_Object> T uiCall(String context,
			String entryPoint,
			RFC_Argument[] args,
			RFCType<T> returnType,
			boolean suppressLog) throws CcmIOException {
		T res;
		try {
			// Unchecked cast. If returnType does not match the real result, the mismatch shows up
			// only where the caller uses the value.
			res = (T) ui.uiCall(context, entryPoint, args, true, returnType);
		}
		catch (CcmIOException ex) {
			if ( ! suppressLog )
				log.error("Failed in UI function " +
				context + ":" + entryPoint + "(...)", ex);
			// Always rethrown. suppressLog changes only whether the failure is logged.
			throw ex;
		}
		
		return res;
	}
	
	public RFC_Address getAddress() {
		return ui.getRemoteAddress();
	}
	
	public AccentUserInterface getUI() {
		return ui;
	}

}
