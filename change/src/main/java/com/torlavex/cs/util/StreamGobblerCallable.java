/*
 * Task that reads a stream to its end in the platform's file.encoding and returns a path taken
 * from the last line containing ":F" but not "SYSTEM".
 */
package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

class StreamGobblerCallable implements Callable<String> {

	private Logger log = Logger.getLogger( StreamGobblerCallable.class );
	private InputStream inputStream;


	StreamGobblerCallable( final InputStream inputStream ) {
		this.inputStream = inputStream;
	}


	/// @see java.util.concurrent.Callable#call()
	public String call() {

		// Stays null if no line matches or reading fails before a match.
		String s = null;

		try {
			final InputStreamReader isr = new InputStreamReader( inputStream, System.getProperty( "file.encoding" ) );
			final BufferedReader br = new BufferedReader( isr );
			String line = null;
			while ( ( line = br.readLine() ) != null ) {

				// keep the path between the first separator and ":F" of the last non-SYSTEM line
				if ( line.contains( ":F" ) && !line.contains( "SYSTEM" ) ) {
					final int ind = line.indexOf( PTUtility.File_Separator );
					if ( ind != -1 ) {
						// The start is just after the first separator and the end is at the first
						// ":F"; with separator "/", "d/a/b:F" yields "a/b".
						s = line.substring( ind + 1, line.indexOf( ":F" ) );
					}
				}
			}
		} catch ( IOException e ) {
			log.error( "Could not execute the command:" + e.getMessage() );
		}

		return s;
	}

}
