/*
 * Keeps key/value settings in two properties files in one directory: a system file that is only
 * read and a user file that receives every write. Lookups check the user values first and fall
 * back to the system values. The constructor loads both files and reload re-reads them. Typed
 * getters parse the stored string and return the caller's default when the key is missing or
 * malformed, and each put rewrites the whole user file at once. Public methods lock on the
 * instance, and the private helpers assert that the lock is held.
 */
package com.torlavex.cs.util;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: Settings.java,6.1.2:java:W#1 %")
public class Settings {
	private final static Logger log  = Logger.getLogger( Settings.class );
	
	
	//
	// Class Data.
	//
	
	static final String USER_EXT   = ".user.properties";
	/**
	 * With base name "app" the files are app.properties (system) and app.user.properties (user).
	 */
	static final String SYSTEM_EXT = ".properties";

	public static final String APP_FILENAME  = "app";
	public static final String SYNC_FILENAME = "sync";
	
	
	//
	// Instance Data
	//
	
	private final File systemFile;
	/**
	 * Only this file is ever written, by saveUserProps.
	 */
	private final File userFile;
	
	/**
	 * Final so the same object is kept; reload swaps its contents in place.
	 */
	private final Properties systemProps;
	
	private final Properties userProps;
	
	
	//~ Constructors =======================================================
	
	public Settings(
			final File directory,
			final String fileNameBase
	) {
		// mkdir creates only the last directory level; on failure this only warns, and the files
		// will read as empty sets.
		if (!directory.exists() && !directory.mkdir()) {
			log.warn(
					"Unable to create directory '" +
					directory.getAbsolutePath() + "'. " +
					"May not be able to read and write all settings."
			);
		}
		
		this.systemFile  = new File( directory, fileNameBase + SYSTEM_EXT );
		this.systemProps = loadProperties( systemFile );
		this.userFile    = new File( directory, fileNameBase + USER_EXT   );
		this.userProps   = loadProperties( userFile );
	}
	
	//~ Methods ============================================================

	public synchronized void reload() {
		final Properties newUserProps   = loadProperties( userFile   );
		final Properties newSystemProps = loadProperties( systemFile );
		
		// A new set that is empty (missing, unreadable or blank file) leaves the old values in
		// place, so reload cannot pick up a file whose keys were all removed.
		if (!newSystemProps.isEmpty()) {
			systemProps.clear();
			systemProps.putAll( newSystemProps );
		}
		
		if (!newUserProps.isEmpty()) {
			userProps.clear();
			userProps.putAll( newUserProps );
		}
	}
	
	private static Properties loadProperties(
			final File file
	) {
		Properties props = new Properties();

		// A missing file is not an error; it yields an empty set.
		if (!file.exists()) {
			return props;
		}
		
		try {
			FileInputStream in = new FileInputStream(file);
			
			try {
				props.load(in);
			} finally {
				IoUtils.closeQuietly(in);
			}
		} catch (IOException e) {
			// After a read error the set is returned as loaded so far, which may be empty or
			// partial.
			log.warn(
					"Unable to read settings from '" + file.getAbsolutePath() +
					". Default settings will be used."
			);
			if (log.isDebugEnabled()) e.printStackTrace();
		}
		
		return props;
	}
	
	private String getUserOrSystemProperty( String key ) {
		// Checked only when assertions are enabled; every caller is synchronized.
		assert Thread.holdsLock( this );
		String value = userProps.getProperty( key );
		
		// Only null falls through, so an empty user value still overrides the system value.
		if (value != null ) {
			return value;
		}
		
		return (String)systemProps.get( key );
	}
	
	public synchronized String getString( final String key, final String defaultVal ) {
		final String value = getUserOrSystemProperty( key );
		return value != null ? value : defaultVal;
	}

	public synchronized Map<String,String> getSomeStrings(final String... keys) {
		final Map<String,String> result = Generic.hashMap( keys.length );

		for (final String key : keys) {
			final String value = getUserOrSystemProperty( key );
			// Keys found in neither file are left out of the map rather than mapped to null.
			if (value != null) result.put( key, value );
		}

		return result;
	}

	public synchronized void putString( final String key, final String value ) {
		putAndSave( key, value );
	}

	public synchronized long getLong( final String key, final long defaultVal ) {
		final String str = getUserOrSystemProperty( key );
		
		try {
			// Trimming lets " 42 " parse as 42; text such as "4x" throws and yields the default.
			return null == str ? defaultVal : Long.parseLong( str.trim() );
		} catch ( NumberFormatException e ) {
			log.debug(
					"Malformed long for '" + key + "' in file '" +
					userFile.getAbsolutePath() + "'." +
					"Using default of " + defaultVal
			);
			return defaultVal;
		}
	}
	
	public synchronized void putLong( final String key, final long value ) {
		putAndSave( key, String.valueOf( value ) );
	}	
	
	public synchronized long getAbsLong( final String key, final long defaultVal ) {
		// The result is never negative: a stored "-5" gives 5.
		assert defaultVal >= 0;
		return abs( getLong( key, defaultVal ) );
	}
	
	public synchronized void putAbsLong( final String key, final long value ) {
		putLong( key, abs( value ) );
	}
	
	public synchronized int getInteger( final String key, final int defaultVal ) {
		final String str = getUserOrSystemProperty( key );
		
		try {
			return null == str ? defaultVal : Integer.parseInt( str.trim() );
		} catch ( NumberFormatException e ) {
			log.debug(
					"Malformed integer for '" + key + "' in file '" +
					userFile.getAbsolutePath() + "'." +
					"Using default of " + defaultVal
			);
			return defaultVal;
		}
	}
	
	public synchronized void putInteger( final String key, final int value ) {
		putAndSave(key, String.valueOf(value));
	}
	
	public synchronized int getAbsInteger( final String key, final int defaultVal ) {
		assert defaultVal >= 0;
		return abs( getInteger( key, defaultVal ) );
	}
	
	public synchronized void putAbsInteger( final String key, final int value ) {
		putInteger( key, abs( value ) );
	}
	
	
	/**
	 * Clamps so the result is never negative: -7 gives 7 and Long.MIN_VALUE gives Long.MAX_VALUE.
	 */
	private static long abs( final long value ) {
		// Math.abs( Long.MIN_VALUE ) = Long.MIN_VALUE
		return value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs( value );
	}
	
	private static int abs( final int value ) {
		// Math.abs( Integer.MIN_VALUE ) = Integer.MIN_VALUE
		return value == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs( value );
	}
	

	public synchronized boolean getBoolean( final String key, final boolean defaultVal) {
		final String str = getUserOrSystemProperty( key );
		// parseBoolean is true only for "true" in any case; any other text, e.g. "yes", gives
		// false, not the default.
		return str == null ? defaultVal : Boolean.parseBoolean( str.trim() );
	}
	
	public synchronized void putBoolean( final String key, final boolean value ) {
		putAndSave( key, String.valueOf( value ) );
	}

	/**
	 * Serializing happens outside the lock and only the store is locked; if serializing fails,
	 * nothing is stored.
	 */
	public void putStrings( final String key, final Collection<String> values ) {
		final JSONArray array = new JSONArray();
		array.addAll( values );
		try {
			final String value = array.serialize();
			synchronized (this) {
				putAndSave( key, value );
			}
		} catch ( IOException e ) {
			log.warn( "Could not save new values for setting " + key + ".", e );				
		}
	}

	public List<String> getStrings( final String key, final List<String> defaultValue ) {
		final String value;
		// Only the lookup is locked; parsing works on the local copy.
		synchronized (this) {
			value = getUserOrSystemProperty( key );
		}
		
		if (value == null) {
			return defaultValue;
		}

		try {
			final JSONArray array = JSONArray.parse( value );
			final List<String> result = Generic.arrayList( array.size() );
			for ( int i = 0; i < array.size(); i++ ) {
				// Elements are cast to String, matching what putStrings writes.
				result.add( (String) array.get( i ) );
			}
			return result;
		} catch (IOException e) {
			log.error( "Could not parse array value for key '" + key + "'.", e );
			return defaultValue;
		}
	}

	private void putAndSave( final String key, final String value ) {
		assert Thread.holdsLock( this );
		assert key   != null;
		assert value != null;
		
		try {
			// The value is set in memory before saving, so if the save fails it stays visible to
			// getters until reload.
			userProps.setProperty( key, value );
			saveUserProps();
		} catch (IOException e) {
			log.warn(
					"Unable to save settings to '" +
					userFile.getAbsolutePath() + "'"
			);
			if (log.isDebugEnabled()) e.printStackTrace();
		}
	}
	
	// Synchronized in putAndSave.
	private void saveUserProps() throws IOException  {
		assert Thread.holdsLock( this );
		
		// Opening truncates the file; store then writes every user property, not just the changed
		// one.
		final FileOutputStream out = new FileOutputStream( userFile );

		try {
			userProps.store( out, null );
		} finally {
			IoUtils.closeQuietly( out );
		}
	}	
}
