package com.torlavex.cs.accent;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cm.jrfc.utils.JIntStrTbl;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utility class that has static methods to dispatch Accent calls to accent.
 */
public class AccentBridge {

	public static final String SCCS_ID = "@(#) %full_filespec: AccentBridge.java,12:java:W#1 %";
	
	
	public static final String CS_CMDS = "cs_cmds";
	/**
	 * Dispatch an accent call, and return the result as a CVArray
	 * @param user information about logged in user
	 * @param module 
	 * e.g.,  CS_CMDS
	 * @param cmd
	 * @param args
	 */
	public static CVArray callCvArray(UserInfo user, String module, String cmd, RFC_Argument[] args) {
		return call(user, module, cmd, args, AccentResult.RFC_TYPE_CV_ARRAY).getWrappedValue();
	}
	
	
	/**
	 * Dispatch an accent call and get the result as an integer-string table, represented by a Java Map<Integer, String>
	 */
	public static Map<Integer, String> callIntegerStringTableRaw(UserInfo user,
			String module, String cmd, RFC_Argument[] args) {
		JIntStrTbl table = call(user, module, cmd, args, JIntStrTbl.RFC_TYPE);
		
		// The map is presized to the table's entry count.
		Map<Integer, String> result = Generic.hashMap(table.size());
		
		// The contents are cast to table entries. Keys must be Acc_Integer and values Acc_String,
		// or a ClassCastException follows. A repeated key keeps the last value.
		for(Acc_TableEntry tableEntry : (List<Acc_TableEntry>) (List) table.getContents()) {
			result.put( ((Acc_Integer)tableEntry.getKey()).getValue(), ((Acc_String)tableEntry.getValue()).getValue() );
		}
		
		return result;
	}


	/**
	 * Dispatch an accent call and get the return result as a Java string list.
	 * @param user
	 * @param module
	 * @param cmd
	 * @param args
	 */
	public static List<String> callStringArray(UserInfo user, String module, String cmd, RFC_Argument[] args) {
		// Arrays.asList returns a fixed-size list backed by the array, so add and remove throw.
		return Arrays.asList( call(user, module, cmd, args, AccentResult.RFC_TYPE_STRING_ARRAY).getWrappedValue().getValue() );
	}
	
	
	/**
	 * Dispatch an accent call an get the return result as a Java String to 
	 * date mapping.
	 * @param user
	 * @param module
	 * @param cmd
	 * @param args 
	 */
	public static Map<String, Date> callStringDateTable(UserInfo user, String module, String cmd, RFC_Argument[] args) {
		return call(user, module, cmd, args, AccentResult.RFC_TYPE_STRING_TIME_TABLE).getWrappedValue().getValue();
	}
	
	
	/**
	 * Every public call goes through here. It reserves the user's session and always frees it in
	 * finally, even on failure.
	 */
	private static <T extends Acc_Object> T call(UserInfo user, String module, String cmd, RFC_Argument[] args, RFCType<T> returnType) {
		CmSession session = user.reserveMySession();
		
		try {
			return session.executeCommand(module, cmd, args, returnType);
		}
		catch(IOException e) {
			// After an I/O failure the session is killed so it is not reused. This happens before
			// finally frees it.
			PTUtility.getSessionTable().killSession( session );
			// The checked IOException is rethrown unchecked. Other exceptions pass through with
			// the session left alive.
			throw new ChangeRuntimeException(e);
		} finally {
			user.freeMySession();
		}
	}
	
	
	
	/**
	 * Dispatch an Accent call and return the result as a Java String
	 * @param module
	 * @param cmd
	 * @param args
	 */
	public static String callString(UserInfo user, String module, String cmd, RFC_Argument[] args) {
		// The wrapped value is cast to Acc_String; a reply of another type throws
		// ClassCastException.
		return call(user, module, cmd, args, AccentResult.RFC_TYPE_STRING).getWrappedValue().getValue();
	}
	
	
	/**
	 * Do an accent RFC call, and return the result as a boolean.
	 * @param module 
	 * e.g., <code>CS_CMDS</code>
	 * @param command e.g., <code>cs_ping_change</code> )
	 */
	public static boolean callBoolean(UserInfo user, String module, String command, RFC_Argument[] args) {
		return call(user, module, command, args, AccentResult.RFC_TYPE_BOOLEAN).getWrappedValue().getValue();
	}


	/**
	 * @param user
	 * @param module
	 * @param command
	 * @param args
	 */
	public static void callVoid(UserInfo user, String module, String command,
			RFC_Argument[] args) {
		// The result is discarded. I/O failures still surface as ChangeRuntimeException.
		call(user, module, command, args, AccentVoidResult.RFC_TYPE);
	}
}
