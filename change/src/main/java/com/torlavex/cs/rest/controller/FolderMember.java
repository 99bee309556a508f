/*
 * Holds a name and the folders it belongs to. Both are set once in the constructor.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: FolderMember.java,1:java:W#1 %")
class FolderMember {

	private final String name;

	private final String[] folders;

	public FolderMember(String name, String[] folders) {
		this.name = name;
		// The array is stored as passed and returned as is by getFolders, so changes by the caller
		// are visible through it.
		this.folders = folders;
	}

	public String getName() {
		return name;
	}

	public String[] getFolders() {
		return folders;
	}
}
