/*
 * Carries the result of a package copy: one flag, false until set, telling whether the server must
 * restart for changes to apply.
 */
package com.torlavex.cs.process;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: PackageCopySummary.java,2:java:W#1 %")
public class PackageCopySummary
{
	private boolean serverNeedsRestart;

	 public boolean serverNeedsRestart() {
	 return serverNeedsRestart;
	 }

	 public void setServerNeedsRestart(boolean serverNeedsRestart) {
	 this.serverNeedsRestart = serverNeedsRestart;
	 }


}
