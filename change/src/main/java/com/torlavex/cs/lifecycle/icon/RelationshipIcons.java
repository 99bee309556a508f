package com.torlavex.cs.lifecycle.icon;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Static functions for dealing with built-in relationships. */
public abstract class RelationshipIcons {
	public static final String SCCS_ID = "@(#) %full_filespec: RelationshipIcons.java,4:java:W#1 %";
	
	/** The icon that can be used with relationships for which no matching icon is found. */
	public static final String DEFAULT_ICON = "built-in/default.gif";
	/** The icon that can be used with reverse relationships for which no matching icon is found. */
	public static final String DEFAULT_REVERSE_ICON = "built-in/default-reverse.gif";
	
	// Built-in icons which match built in relationships.
	static final String PROBLEM_TASK_ICON = "built-in/problem-task.gif";
	static final String TASK_PROBLEM_ICON = "built-in/task-problem.gif";
	static final String TASK_CV_ICON = "built-in/task-object.gif";
	static final String CV_TASK_ICON = "built-in/object-task.gif";
	static final String PROBLEM_ATTACHMENT_ICON = "built-in/problem-attachment.gif";
	static final String ATTACHMENT_PROBLEM_ICON = "built-in/attachment-problem.gif";		
	
	private RelationshipIcons() {
		// Not instantiated.
	}
	
	/** Returns a listing of all of the known relationship icon names. */
	public static List<String> getNames() {
		File baseDir = new File(PTUtility.getRelationshipImagesDir());
		String[] names = baseDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The name is lowercased first, so "Icon.GIF" is accepted; the whole name must
				// match, so "a.gif.bak" is not.
				return name.toLowerCase().matches(".*\\.(gif|jpg|jpeg)");
			}
		});
		// File.list returns null when the directory is missing or unreadable; callers then get an
		// empty list instead.
		return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
	}
	
	/** Returns a list of the built-in icon names. */
	public static List<String> getBuiltInNames() {
		// Each forward icon is followed by its reverse counterpart, default pair first.
		return Arrays.asList(
			DEFAULT_ICON, DEFAULT_REVERSE_ICON, PROBLEM_TASK_ICON, TASK_PROBLEM_ICON,
			TASK_CV_ICON, CV_TASK_ICON, PROBLEM_ATTACHMENT_ICON, ATTACHMENT_PROBLEM_ICON
		);
	}
}
