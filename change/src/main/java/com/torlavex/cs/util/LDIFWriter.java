package com.torlavex.cs.util;

import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Class to write LDIF data to a file
 *
 */
public class LDIFWriter {

  private BufferedWriter outputStream = null;
  static final Logger log = Logger.getLogger( LDIFWriter.class );
  private int exportCount = 0;
  private String exportFileName = null;
  
  /**
   * Constructor for the LDIFWriter, which opens the file for writing.
   *
   */
  public LDIFWriter() {
    try {
      File f = new File(PTUtility.getTempDir()+PTUtility.File_Separator+ "import_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss")+".ldif");
      f.createNewFile();
      exportFileName = f.getName();
      outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f.getAbsolutePath()), "UTF-8"));
    } catch (Exception e) {
            // Log that an error occurred when creating the export file
            exportFileName = null;
            log.error("Error while attempting to create or write to Project Security data export file.", e);
    }
  }

  /**
   * Return the name of the file to which the LDIF data is being written.
   * @return file name.
   */
  public String getExportFileName() {
    return exportFileName;
  }
  
  /**
   * Write the data to the export file (should contain LDIF information).
   *
   * @param strBufrToWriteToDataFile
   *            - A String of data that should be written to the LDIF file.
   * @return false if there is no open file, no data or the write fails, true otherwise.
   */
  private boolean writeToExportFile(String strBufrToWriteToDataFile) {
    try {
      if(outputStream == null) {
        return false;
      }
      if(strBufrToWriteToDataFile != null) {
        outputStream.write(strBufrToWriteToDataFile, 0, strBufrToWriteToDataFile.length());
      } else {
        return false;
      }
    } catch (Exception e) {
      log.error("Error while attempting write to Project Security data export file.", e);
      return false;
    }
    return true;
  }



  /**
   * Export entire directory.  The file is in the temp directory for the CCM session.
   *
   * @param entries - Collection of user and group objects.
   * @throws NamingException
   */
  public void createLDIFFile(NamingEnumeration entries) throws NamingException {
    try {
      while (entries.hasMore()) { // This loops for each entry in the RDS
                                  // (each entry is a user or a
                                  // group)
        exportCount++; // Bump the count that tracks the number of entries exported for the RDS

        SearchResult sr = (SearchResult) entries.next(); // Get next
                                                          // entry (RDS entry for a particular user
                                                          // or group)
        Attributes attrs = sr.getAttributes(); // Get attributes for
                                                // the particular
                                                // entry
        StringBuffer strBufrToWriteToFile = new StringBuffer("");

        // Create the 'dn' for the entry (relative name followed by the base LDAP path)
        strBufrToWriteToFile.append("dn: " + sr.getName());
        if (strBufrToWriteToFile.length() != 4) 
          strBufrToWriteToFile.append(", ");
        strBufrToWriteToFile.append("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com" + System.getProperty("line.separator"));
 
        if (attrs == null)
          continue;
        
        NamingEnumeration ne = attrs.getAll(); // Get the Attribute
                                                // enumerator - for
                                                // iterating through
                                                // the Attributes for
                                                // the TDS entry
        // Loop through all of the Attributes for the TDS entry
        while (ne.hasMore()) {
          Attribute attr = (Attribute) ne.next(); // Get next
                                                  // attribute
                                                  // from
                                                  // enumeration
          NamingEnumeration values = attr.getAll();

          // Begin retrieving each individual value for the particular 'label'
          while (values.hasMore()) {

            // get the Attr-Value pair for the type of attribute sent in (i.e. objectclass)
            String attrID = attr.getID();
            Object oj = values.next();

            if (oj instanceof byte[]) {
              String encodedBytes = Base64.encodeBytes((byte [])oj);
              String encoded = new String(encodedBytes);
              strBufrToWriteToFile.append(attrID + ":: " + encoded+System.getProperty("line.separator"));
            } else {
              strBufrToWriteToFile.append(attrID + ": " + oj + System.getProperty("line.separator"));
            }
          }
        }

        // Write the entry to the data file.
        if (!writeToExportFile(strBufrToWriteToFile.toString() + System.getProperty("line.separator"))) {
          exportCount--;
        }
      }
    } finally {
      try { // finished writing to the
            // file
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException e) {
        exportFileName = null;
        log.error("Error while closing Project Security data export file; exported data may be incomplete.", e);
      }
      log.info("Number of entries exported: " + exportCount);
      if(exportCount == 0) {
        log.error("Failed to export any entries from the RDS server.");
      }
    }

  }
}
