/*
 * Thread that reads the given stream line by line in the platform's file.encoding until end of
 * stream, throws every line away, and logs a read error instead of rethrowing it.
 */
package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class StreamGobbler extends Thread {

	private Logger log = Logger.getLogger( StreamGobbler.class );
	private InputStream inputStream;


	StreamGobbler( final InputStream inputStream ) {
		this.inputStream = inputStream;
	}


	/// @see java.lang.Thread#run()
	public void run() {

		try {
			final InputStreamReader isr = new InputStreamReader( inputStream, System.getProperty( "file.encoding" ) );
			final BufferedReader br = new BufferedReader( isr );

			while ( br.readLine() != null ) {}
		} catch ( IOException e ) {
			log.error( e );
		}
	}

}
