package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

/**
 * Generates a set of import statements for client-side controls utility functions.
 * <P>
 * Input:
 * <UL>
 * </UL>
 * Output:
 * <UL>
 * <LI>String generated code
 * </UL>
 */
@Version("%full_filespec: GenCtrlUtilsImports.java,1:java:W#1 %")
public class GenCtrlUtilsImports extends Wslet {

	private final String SCRIPT_BEGIN = "\t<SCRIPT TYPE='text/javascript' SRC='";
	private final String SCRIPT_END = "'></SCRIPT>";

	protected String doRun() throws WsletException {

		// The controls utility directory must exist, because listFiles returns null when it is
		// missing or unreadable. File order is whatever listFiles gives.
		File[] files = (new File(PTUtility.getCtrlUtilsDir())).listFiles();

		StringBuilder buf = new StringBuilder();

		String path = PTUtility.getCtrlUtilsWebPath();

		for (File f : files) {
			// Subdirectories are skipped. The web path is joined to the file name with no
			// separator added.
			if (f.isFile()) {
				buf.append(SCRIPT_BEGIN);
				buf.append(path);
				buf.append(f.getName());
				buf.append(SCRIPT_END);
				buf.append(PTUtility.Line_Separator);
			}
		}

		return buf.toString();
	}
}
