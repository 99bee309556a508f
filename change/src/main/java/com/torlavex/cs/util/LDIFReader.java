package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Class to read file in LDIF format and return individual lines
 *
 */
public class LDIFReader {
  private BufferedReader inputStream = null;
	static final Logger log = Logger.getLogger( LDIFReader.class );

	/**
	 * Reader to read data from specified import file. Reader automatically 
   * filters out comment lines.  The file is expected to be in the temp directory
   * for the CCM session.
	 * @param filename name of the file to be imported.
	 */
	public LDIFReader(String filename) {
		try {
		  File f = new File(PTUtility.getTempDir() + PTUtility.File_Separator + filename);
		  if (!f.exists()) {
        log.error("The import file does not exist: " + PTUtility.getTempDir() + PTUtility.File_Separator + filename);
		  }
      inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		} catch (IOException ioe) {
      log.error("Unable to open import file: " + PTUtility.getTempDir() + PTUtility.File_Separator + filename);
		}
	}
	
	 /**
   * Read a line from the LDIF file.  Lines containing comments are
   * filtered out.
   *
   * @return	A line read from the file or null if end of file has
   *          been reached.
   */
	public String readLineLDIFFile() {
    String line = null;
      
    try {
      while ((line = inputStream.readLine()) != null) {
        if (line.indexOf("#") != 0) {
          break;
        }
      }
    } catch (IOException ioe) {
      log.error("Error while reading input file: " + ioe.getMessage());
    }
    return line;
  }

  /**
   * Close the LDIF file.
   */
  public void close() {
    try {
      inputStream.close();
    } catch (Exception e) { }
  }

}
