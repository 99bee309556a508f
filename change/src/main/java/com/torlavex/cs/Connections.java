package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * This class manages and loads a secondary connection data information for the
 * purpose of satisfying searching and reporting requirements, among other
 * things. Multiple data sources can be specified in the configuration file,
 * which can point to multiple Change databases ultimately using different JDBC
 * driver e.g., Oracle or Informix.
 *
 * Connections are cached and can be returned based on the requested Change
 * database path.
 */
@Version("%full_filespec: Connections.java,13:java:W#1 %")
public class Connections {

   /** Central logging mechanism. */
   private static final Logger log = Logger.getLogger(Connections.class);

   /**
    * The filename containing all of the data source information, when valid
    * and well formed, this file will allow the Change server data to be
    * indexed and searched against and/or reported against, among other things.
    * See the comments in the file itself for further information.
    */
   public static final String DATASOURCE_FILENAME = "jdbc_datasources.xml";

   /** The root node for the XML document included in the DATASOURCE_FILENAME file. */
   private static final String TAG_ROOT_NODE = "datasources";

   /** Indicates whether this feature will allow for search indexing. */
   private static final String TAG_ENABLED_FOR_SEARCH = "enable_for_search_indexing";

   /** Indicates whether this feature will allow for reporting. */
   private static final String TAG_ENABLED_FOR_REPORTING = "enable_for_reporting";

   /** An individual data source. */
   private static final String TAG_DATASOURCE = "datasource";

   /** A data source's user ID. */
   private static final String TAG_USER_ID = "user-id";

   /** A data source's password. */
   private static final String TAG_PASSWORD = "password";

   /** A data source's clear text password. */
   private static final String TAG_CLEARTEXT_PASSWORD = "password-unencrypted";

   /** A data source's host name. */
   private static final String TAG_HOSTNAME = "hostname";

   /** A data source's port number. */
   private static final String TAG_PORT = "port";

   /** The informix server name. */
   private static final String TAG_INFORMIX_SERVER_NAME = "informix-server-name";

   /** The informix database name. */
   private static final String TAG_INFORMIX_DATABASE_NAME = "informix-database-name";

   /** The Oracle SID. */
   private static final String TAG_ORACLE_SID = "oracle-sid";

   /** The Oracle database name. */
   private static final String TAG_ORACLE_DATABASE_NAME = "oracle-database-name";

   /** A data source's Change UNC path e.g., '\\server\ccmdb\ccmdb'. */
   private static final String TAG_CHANGE_DATABASE_PATH = "change-database-path";

   /** A datasource tag's optional max idle connections. */
   private static final String TAG_MAX_IDLE_CONNECTIONS = "max-idle-connections";

   /** A datasource tag's optional max active connections. */
   private static final String TAG_MAX_ACTIVE_CONNECTIONS = "max-active-connections";

   /** A datasource tag's optional session wait time in milliseconds. */
   private static final String TAG_SESSION_WAIT_TIME_MS = "session-wait-time-ms";



   /** The database path as the key and the connection as the value. */
   private Map<String,AbstractDataSource> sources = new ConcurrentHashMap<String,AbstractDataSource>();

   /** The XML config file containing the secondary connection information. */
   private File xmlFile;

   /** Indicates whether the XML file was read and parsed successfully. */
   private boolean loadedSuccessfully = false;

   /** Indicates whether unencrypted passwords need to be saved. */
   private boolean requiresSave = false;

   /** Indicates whether this feature will allow for search indexing. */
   private boolean isEnabledForSearchIndexing = false;

   /** Indicates whether this feature will allow for reporting. */
   private boolean isEnabledForReporting = false;

   /**
    * Public constructor.
    *
    * @param filePath      The config file location.
    */
   public Connections(String filePath) {
      // The file need not exist; a missing file leaves no sources and both feature flags reporting
      // false.
      xmlFile = new File(filePath);

      // Initialization loads and reads the data sources file.
      this.initialize();

      // Clear text passwords require special handling.
      if ( requiresSave && loadedSuccessfully ) {
         // Saving happens after the load so any password-unencrypted values have already been
         // encrypted into the loaded sources. A failed save throws from the constructor, and
         // requiresSave stays true.
         try {
            this.saveToFile();
            requiresSave = false;
         }
         catch (XMLStreamException exception) {
            throw new ChangeRuntimeException("Failed to save data sources XML file '" + xmlFile.getPath() + "'. " +
                                             exception.getMessage());
         }
      }
   }

   /**
    * Loads the data source information from the XML file.
    */
   private void initialize() {
      // Nothing to load if the file does not exist.
      if (! xmlFile.exists()) return;

      // Any failure is logged and swallowed. loadedSuccessfully is only ever set to true, so after
      // a failed refresh it keeps its earlier value, and sources keeps the previous map.
      try {
         String xml = readXmlFile();

         log.info("Loading JDBC connection information..,");
         parseXml(xml);
         loadedSuccessfully = true;
      }
      catch (Exception exception) {
         log.info("Error occured while trying to read file '" + xmlFile.getPath() + "'. " + exception.getMessage());
         exception.printStackTrace();
      }
   }

   /**
    * Drives the XML parsing.
    */
   private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // Coalescing makes each element's text arrive as one CHARACTERS event, so a single next()
      // after a start tag yields the whole value.
      factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
      // Entity references that point outside the document are not resolved while parsing the
      // config file.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      StringBuilder stringBuilder = new StringBuilder(xml);
      // The text is read as UTF-8 and turned back into UTF-8 bytes, so the encoding matches on
      // both sides.
      XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(stringBuilder.toString().getBytes("UTF-8")));

      // Sources are collected in a separate map and swapped in at the end. Readers then see either
      // the old set or the new set, never a half-built one, and a parse exception leaves the old
      // set in place.
      Map<String,AbstractDataSource> tempSources = new ConcurrentHashMap<String,AbstractDataSource>();
      boolean tempSearch = false;
      boolean tempReporting = false;
      while ( reader.hasNext() ) {
         if ( reader.isStartElement() ) {
            String tagName = reader.getLocalName();

            if ( tagName.equals(TAG_DATASOURCE) ) {
               // Step past the start tag so parseDatasource begins inside the datasource element.
               reader.next();
               AbstractDataSource source = parseDatasource(reader);
               if ( source != null ) {
                  // The key is the Change database path. A later datasource with the same path
                  // replaces the earlier one.
                  tempSources.put(source.getChangeDatabasePath(), source);

                  // Create DB connection pool
                  try {
                     // A source whose pool cannot be created is still kept in the map; only the
                     // failure is logged.
                     source.setupPooling();
                  }
                  catch (SQLException e) {
                     log.error("Failed to create connection pool for database: " + source.getChangeDatabasePath(), e);
                  }
               }
            }
            else if ( tagName.equals(TAG_ENABLED_FOR_SEARCH) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  // Boolean.valueOf gives true only for "true", ignoring case; any other text
                  // gives false. An empty element leaves the flag false.
                  tempSearch = Boolean.valueOf(reader.getText());
               }
            }
            else if ( tagName.equals(TAG_ENABLED_FOR_REPORTING) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  tempReporting = Boolean.valueOf(reader.getText());
               }
            }
         }

         // The loop advances one event per pass, including after a handled tag. parseDatasource
         // stops on its end tag, so this next() moves past it.
         reader.next();
      }
      sources = new ConcurrentHashMap<String,AbstractDataSource>(tempSources);
      isEnabledForSearchIndexing = tempSearch;
      isEnabledForReporting = tempReporting;
   }

   /**
    * Parse the elements that are likely to be in the data source tag.
    * Ensure that appropriate defaults are in place for all of its possible values.
    *
    * @param reader  The XML stream object reading the file.
    * @return        The data source, or null if required values are missing.
    */
   private AbstractDataSource parseDatasource(XMLStreamReader reader) throws XMLStreamException {
      String username = null;
      String password = null;
      String clearTextPassword = null;
      String hostname = null;
      // -1 marks the port as not given; areRequiredFieldsEmpty rejects the source on that value.
      int port = -1;
      String informixServerName = null;
      String informixDatabaseName = null;
      String oracleSid = null;
      String changeDatabasePath = null;
      String oracleDatabaseName = null;
      // Pool defaults apply when a tag is missing or unparsable: 5 idle, 10 active, and a 5000 ms
      // wait.
      int maxIdleConnections = 5;
      int maxActiveConnections = 10;
      long sessionWaitTimeMs = 5000;

      // Reads child elements until the closing datasource tag. Unknown tags are skipped.
      while ( reader.hasNext() ) {
         if ( reader.isStartElement() ) {
            String tagName = reader.getLocalName();

            if ( tagName.equals(TAG_USER_ID) ) {
               reader.next();
               // For an empty element the next event is the end tag, so the value stays null and
               // the source is treated as incomplete.
               if ( reader.isCharacters() ) {
                  username = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_PASSWORD) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  password = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_CLEARTEXT_PASSWORD) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  clearTextPassword = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_HOSTNAME) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  hostname = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_PORT) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  String portAsStr = reader.getText();
                  try {
                     port = Integer.parseInt(portAsStr);
                  }
                  catch (NumberFormatException exception) {
                     // An invalid port keeps -1, so this datasource is rejected after logging.
                     log.error("Invalid data source port '" + portAsStr + "' defined in '" + xmlFile.getPath() + "'.");
                  }
               }
            }
            else if ( tagName.equals(TAG_INFORMIX_DATABASE_NAME)) {
               reader.next();
               if ( reader.isCharacters() ) {
                  informixDatabaseName = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_INFORMIX_SERVER_NAME) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  informixServerName = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_ORACLE_SID) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  oracleSid = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_ORACLE_DATABASE_NAME) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  oracleDatabaseName = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_CHANGE_DATABASE_PATH) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  changeDatabasePath = reader.getText();
               }
            }
            else if ( tagName.equals(TAG_MAX_IDLE_CONNECTIONS) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  String maxIdleAsStr = reader.getText();
                  try {
                     maxIdleConnections = Integer.parseInt(maxIdleAsStr);
                  }
                  catch (NumberFormatException exception) {
                     // An invalid pool value keeps its default instead of rejecting the source.
                     log.error("Invalid data source max idle connections '" + maxIdleAsStr + "' defined in '" + xmlFile.getPath() + "'.");
                  }
               }
            }
            else if ( tagName.equals(TAG_MAX_ACTIVE_CONNECTIONS) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  String maxActiveAsStr = reader.getText();
                  try {
                     maxActiveConnections = Integer.parseInt(maxActiveAsStr);
                  }
                  catch (NumberFormatException exception) {
                     log.error("Invalid data source max active connections '" + maxActiveAsStr + "' defined in '" + xmlFile.getPath() + "'.");
                  }
               }
            }
            else if ( tagName.equals(TAG_SESSION_WAIT_TIME_MS) ) {
               reader.next();
               if ( reader.isCharacters() ) {
                  String waitTimeAsStr = reader.getText();
                  try {
                     sessionWaitTimeMs = Long.parseLong(waitTimeAsStr);
                  }
                  catch (NumberFormatException exception) {
                     log.error("Invalid data source session wait time MS '" + waitTimeAsStr + "' defined in '" + xmlFile.getPath() + "'.");
                  }
               }
            }
         }
         else if ( reader.isEndElement() ) {
            String tagName = reader.getLocalName();
            // Stops on the end tag without consuming it; the caller's next() moves past it.
            if ( tagName.equals(TAG_DATASOURCE) ) break;
         }

         reader.next();
      }

      // A clear-text password replaces any encrypted password in the same datasource. It also
      // flags the file for rewriting so the clear text is stored only in encrypted form.
      if ( clearTextPassword != null ) {
         requiresSave = true;
         password = new PasswordManager().encrypt(clearTextPassword);
      }

      // The rejection happens after encryption, so an incomplete source still sets requiresSave.
      // It is then absent from sources and so is not written back.
      if ( areRequiredFieldsEmpty(username, password, hostname, port, changeDatabasePath, informixServerName, informixDatabaseName, oracleSid) ) {
         log.info("Incomplete datasource tag in file '" + xmlFile.getPath() + "'. " +
                  "Ensure that all proper values exist and are filled out per the description in the top of the file.");
         return null;
      }

      // areRequiredFieldsEmpty has already ensured exactly one kind is present. Both Informix
      // names mean Informix; otherwise the Oracle SID is set. The Oracle database name is not
      // required and may be null.
      if ( informixDatabaseName != null && informixServerName != null ) {
         log.info("   Found Informix data source for database: " + changeDatabasePath);
         return new InformixDataSource(username, password, hostname, port, informixServerName, informixDatabaseName, changeDatabasePath,
                                       maxIdleConnections, maxActiveConnections, sessionWaitTimeMs);
      }
      else {
         log.info("   Found Oracle data source for database: " + changeDatabasePath);
         return new OracleDataSource(username, password, hostname, port, oracleSid, changeDatabasePath, oracleDatabaseName,
                                     maxIdleConnections, maxActiveConnections, sessionWaitTimeMs);
      }
   }

   /**
    * An opinionated method that applies rules to decide whether important properties for connecting
    * to a specific data source are empty e.g., the password or username.
    *
    * Note: the type of the data source (e.g., Informix) cannot be determined by whether the required
    *       fields are supplied. Instead, determine the data source type by which values are not left
    *       out of the XML file.
    *
    * @param username                      The database user name.
    * @param password                      The database password.
    * @param hostname                      The database machine name.
    * @param port                          The database machine port/socket.
    * @param changeDatabasePath            The Change database file path.
    * @param informixServerName            The Informix server name.
    * @param informixDatabaseName          The Informix database name.
    * @param oracleSid                     The Oracle SID.
    */
   private boolean areRequiredFieldsEmpty(String username, String password, String hostname, int port, String changeDatabasePath,
                                          String informixServerName, String informixDatabaseName, String oracleSid) {

      // Required Informix and Oracle values.
      if ( username == null || password == null || hostname == null || port == -1 || changeDatabasePath == null ) return true;

      // Full iteration. In the case that all of the Oracle and Informix properties do not exist,
      // the data source is not valid. The presence of any one data source property indicates
      // that other properties should also exist.
      if ( (informixServerName == null && informixDatabaseName == null && oracleSid == null)
         || (oracleSid == null && (informixServerName == null || informixDatabaseName == null))
         || (oracleSid != null && (informixServerName != null || informixDatabaseName != null)) )
      {
         return true;
      }

      return false;
   }

   /**
    * Reads the contents of the XML file.
    *
    * @return                     The file contents.
    * @throws IOException         Reading the existing XML file failed.
    */
   private String readXmlFile() throws IOException {
      return PTUtility.loadFile(xmlFile, "UTF-8");
   }

   /**
    * Returns the data source connection for the specified database.
    *
    * @param changeDatabasePath     The Change database path e.g., '\\server\ccmdb\ccmdb'
    *
    * @return                       The data source.
    */
   public Connection getConnection(String changeDatabasePath) {
      try {
         // Lookup is an exact string match on the path, so case and slash differences do not
         // match. An unknown path throws rather than returning null.
         AbstractDataSource source = sources.get(changeDatabasePath);
         if ( source == null ) {
            throw new ChangeRuntimeException("The '" + xmlFile.getPath() + "' file does not contain an entry for database: " + changeDatabasePath + ".");
         }

         return source.getConnection();
      }
      catch (SQLException exception) {
         throw new ChangeRuntimeException(exception);
      }
   }

   /**
    * Reloads the data source information from the XML file.
    */
   public void refresh() {
      // Refresh does not save, so clear-text passwords found here stay in the file until the next
      // construction. A missing file leaves the previous sources and flags untouched.
      initialize();
   }

   /**
    * Indicates whether searching is enabled.
    *
    * @return                 The boolean setting.
    */
   public boolean isEnabledForSearching() {
      // Both flags require a successful load, whatever the file says.
      return loadedSuccessfully && isEnabledForSearchIndexing;
   }

   /**
    * Indicates whether reporting is enabled.
    *
    * @return                 The boolean setting.
    */
   public boolean isEnabledForReporting() {
      return loadedSuccessfully && isEnabledForReporting;
   }

   /**
    * Indicates whether a particular database has search enabled.
    * Unlike {@link #isEnabledForSearching()}, this also requires a data source
    * for the given database.
    *
    * @param changeDatabasePath     The database path in question.
    * @return                       The indicator.
    */
   public boolean isSearchEnabledForDatabase(String changeDatabasePath) {
      if ( ! isEnabledForSearching() ) return false;

      // If the database path does not exist, this data source does not apply to it.
      return sources.containsKey(changeDatabasePath);
   }

   /**
    * Indicates whether a particular database has reporting enabled.
    * Unlike {@link #isEnabledForReporting()}, this also requires a data source
    * for the given database.
    *
    * @param changeDatabasePath     The database path in question.
    * @return                       The indicator.
    */
   public boolean isReportingEnabledForDatabase(String changeDatabasePath) {
      if ( ! isEnabledForReporting() ) return false;

      // If the database path does not exist, this data source does not apply to it.
      return sources.containsKey(changeDatabasePath);
   }

   /**
    * Saves the data to the existing file.
    * Currently used only to convert unencrypted passwords to encrypted passwords.
    *
    * @throws XMLStreamException    The stream failed; unable to save the file.
    */
   protected void saveToFile() throws XMLStreamException {
      FileOutputStream fos = null;
      try {
         // Opening the stream truncates the file at once. If any later write fails, the file is
         // left partial.
         fos = new FileOutputStream(xmlFile);
      }
      catch (FileNotFoundException exception) {
         log.error("Failure while writing '" + xmlFile + "'.");
         throw new XMLStreamException(exception);
      }
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      // Written as UTF-8 to match how readXmlFile reads it back.
      XMLStreamWriter writer = factory.createXMLStreamWriter(fos, "UTF-8");

      try {
         writer.writeStartDocument("UTF-8", "1.0");
         // Newlines and indentation are text nodes for readability only; the parser ignores them
         // between tags.
         writer.writeCharacters("\n");

         // Write the comment area.
         writer.writeComment( getCommentSection("\n") );
         writer.writeCharacters("\n");

         // Start the datasources area.
         writer.writeStartElement(TAG_ROOT_NODE);
         writer.writeCharacters("\n");

         // Write search and reporting flags.
         writer.writeStartElement(TAG_ENABLED_FOR_SEARCH);
         writer.writeCharacters( String.valueOf(isEnabledForSearchIndexing) );
         writer.writeEndElement();
         writer.writeCharacters("\n");

         writer.writeStartElement(TAG_ENABLED_FOR_REPORTING);
         writer.writeCharacters( String.valueOf(isEnabledForReporting) );
         writer.writeEndElement();

         // Loop-write the properties within a datasource.
         for (AbstractDataSource source : sources.values()) {
            writer.writeCharacters("\n");
            writer.writeStartElement(TAG_DATASOURCE);
            writer.writeCharacters("\n");
            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_USER_ID);
            writer.writeCharacters(source.getUsername());
            writer.writeEndElement();
            writer.writeCharacters("\n");

            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_PASSWORD);
            // Only the encrypted form is written; the password-unencrypted tag never survives a
            // save.
            writer.writeCharacters(source.getPassword());
            writer.writeEndElement();
            writer.writeCharacters("\n");

            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_HOSTNAME);
            writer.writeCharacters(source.getHostname());
            writer.writeEndElement();
            writer.writeCharacters("\n");

            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_PORT);
            writer.writeCharacters(String.valueOf(source.getPort()));
            writer.writeEndElement();

            if ( source.isInformixDatabase() ) {
               writer.writeCharacters("\n");
               writer.writeCharacters("    ");
               writer.writeStartElement(TAG_INFORMIX_DATABASE_NAME);
               writer.writeCharacters(source.getInformixDatabaseName());
               writer.writeEndElement();

               writer.writeCharacters("\n");
               writer.writeCharacters("    ");
               writer.writeStartElement(TAG_INFORMIX_SERVER_NAME);
               writer.writeCharacters(source.getInformixServerName());
               writer.writeEndElement();
            }
            else {
               writer.writeCharacters("\n");
               writer.writeCharacters("    ");
               writer.writeStartElement(TAG_ORACLE_SID);
               writer.writeCharacters(source.getOracleSid());
               writer.writeEndElement();

               if ( source.getOracleDatabaseName() != null ) {
                  writer.writeCharacters("\n");
                  writer.writeCharacters("    ");
                  writer.writeStartElement(TAG_ORACLE_DATABASE_NAME);
                  writer.writeCharacters(source.getOracleDatabaseName());
                  writer.writeEndElement();
               }
            }

            writer.writeCharacters("\n");
            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_CHANGE_DATABASE_PATH);
            writer.writeCharacters(source.getChangeDatabasePath());
            writer.writeEndElement();

            writer.writeCharacters("\n");
            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_MAX_IDLE_CONNECTIONS);
            writer.writeCharacters(String.valueOf(source.getMaxIdleConnections()));
            writer.writeEndElement();

            writer.writeCharacters("\n");
            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_MAX_ACTIVE_CONNECTIONS);
            writer.writeCharacters(String.valueOf(source.getMaxActiveConnections()));
            writer.writeEndElement();

            writer.writeCharacters("\n");
            writer.writeCharacters("    ");
            writer.writeStartElement(TAG_SESSION_WAIT_TIME_MS);
            writer.writeCharacters(String.valueOf(source.getSessionWaitTimeMs()));
            writer.writeEndElement();

            writer.writeCharacters("\n");
            writer.writeEndElement();
         }

         writer.writeCharacters("\n");
         writer.writeEndElement();

         writer.writeEndDocument();
         writer.flush();
      }
      finally {
         // Closing an XMLStreamWriter does not close the underlying stream, so the file stream is
         // closed separately.
         if ( writer != null ) writer.close();
         IoUtils.closeQuietly(fos);
      }
   }

   /**
    * Renders a comment block describing how the file works.
    *
    * @param newline  The XML newline character representation.
    * @return         The comment block with proper spacing.
    */
   private String getCommentSection(String newline) {
      // This text becomes an XML comment, so it must never contain "--".
      StringBuilder builder = new StringBuilder();
      builder.append(newline);
      builder.append("This file can contain both Informix and Oracle data sources.");
      builder.append(newline);
      builder.append("For informix the com.informix.jdbc.IfxDriver JDBC driver will be used");
      builder.append(newline);
      builder.append("and for Oracle the oracle.jdbc.driver.OracleDriver driver will be used");
      builder.append(newline);
      builder.append("(neither is shipped with Change; download separately). Oracle will also use");
      builder.append(newline);
      builder.append("the thin JDBC connection e.g, 'jdbc:oracle:thin'.");
      builder.append(newline);
      builder.append(newline);
      builder.append("For Informix you can find some of the required information in the database's db directory.");
      builder.append(newline);
      builder.append("The DBINFO file contains the hostname and the informixdb file contains the");
      builder.append(newline);
      builder.append("database and server name.");
      builder.append(newline);
      builder.append(newline);
      builder.append("To override the existing encrypted password, delete the password tag");
      builder.append(newline);
      builder.append("and replace it with a password-unencrypted tag with a clear text password.");
      builder.append(newline);
      builder.append("The clear text password will be encrypted and removed the next time this file");
      builder.append(newline);
      builder.append("is accessed.");
      builder.append(newline);
      builder.append(newline);
      builder.append("Example XML:");
      builder.append(newline);
      builder.append("<datasources>");
      builder.append(newline);
      builder.append("<enable_for_search_indexing>true</enable_for_search_indexing>");
      builder.append(newline);
      builder.append("<datasource>");
      builder.append(newline);
      builder.append("\t<user-id>informix</user-id>");
      builder.append(newline);
      builder.append("\t<password-unencrypted>secret</password-unencrypted>");
      builder.append(newline);
      builder.append("\t<hostname>machine-1</hostname>");
      builder.append(newline);
      builder.append("\t<port>1526</port>");
      builder.append(newline);
      builder.append("\t<informix-server-name>machine_1</informix-server-name>");
      builder.append(newline);
      builder.append("\t<informix-database-name>database1</informix-database-name>");
      builder.append(newline);
      // The Java escapes produce \\machine-1\ccmdb\database1 in the file.
      builder.append("\t<change-database-path>\\\\machine-1\\ccmdb\\database1</change-database-path>");
      builder.append(newline);
      builder.append("</datasource>");
      builder.append(newline);
      builder.append("<datasource>");
      builder.append(newline);
      builder.append("\t<user-id>oracle</user-id>");
      builder.append(newline);
      builder.append("\t<password-unencrypted>secret</password-unencrypted>");
      builder.append(newline);
      builder.append("\t<hostname>machine-1</hostname>");
      builder.append(newline);
      builder.append("\t<port>1234</port>");
      builder.append(newline);
      builder.append("\t<oracle-sid>machine_1</oracle-sid>");
      builder.append(newline);
      builder.append("\t<oracle-database-name>database1</oracle-database-name>");
      builder.append(newline);
      builder.append("\t<change-database-path>\\\\machine-1\\ccmdb\\database1</change-database-path>");
      builder.append(newline);
      builder.append("</datasource>");
      builder.append(newline);
      builder.append("</datasources>");
      builder.append(newline);
      return builder.toString();
   }
}
