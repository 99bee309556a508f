package com.torlavex.cs.util;

/**
 * Something that is known by a name, for example a project, a role or a lifecycle.
 */
public interface Named {
	String getName();
}
