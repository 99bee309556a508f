package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;

/**
 * An object that grants access to a list of {@link FormAttribute}s and/or {@link FormData}s.
 * 
 */

@Version("%full_filespec: FormAttributed.java,1:java:W#1 %")
public interface FormAttributed
{
	/**
	 * Returns a specific attribute that can be identified by its name.
	 *
	 * @param name the name of the attribute to return
	 * @return the attribute, <code>null</code> if an attribute of that name cannot be found
	 */
	FormAttribute getAttribute (String name);
	
	/**
	 * Returns the number of attributes provided by this source.
	 * 
	 * @return the number of attributes
	 */
	int attributeCount ();
}
