package com.torlavex.cs.acl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Holds the folder security rules. They are read from and written to a
 * folder security xml file, or initialized from JSON.
 *
 */
public class FolderSecurity
{
   private static final Logger log = Logger.getLogger(FolderSecurity.class);

   private static final String ROOT_NODE = "folder-security";
   private static final String DEFAULT_RULE = "default-rule";
   private static final String ALL_FOLDER_DEFAULT_RULE = "all-folders-default-rule";
   private static final String READ_SECURITY = "read-security";
   private static final String READ_WRITE_SECURITY = "read-write-security";
   private static final String NAME = "name";
   private static final String FOLDER = "folder";

   private static final String DEFAULT_IS_GRANTING_JSON = "defaultIsGranting";
   private static final String ALL_FOLDER_RULE_JSON = "allFolderRule";
   private static final String READ_SECURITY_JSON = "readSecurityMembers";
   private static final String READ_WRITE_SECURITY_JSON = "readWriteSecurityMembers";
   private static final String FOLDER_RULES_JSON = "folderRules";
   private static final String FOLDER_NAME_JSON = "folderName";

   private Map<String, FolderRule> folderRuleMap;
   private FolderRule allFolderRule;
   private boolean isDefaultRuleGranting;
   private File securityFile;
   private int folderType;

   protected FolderSecurity( String securityFilePath, int folderType )
   {
      securityFile = new File( securityFilePath );
      this.folderType = folderType;
      initialize();
   }

   protected FolderSecurity( String securityFilePath, JSONObject initWithJson, int folderType )
   {
      securityFile = new File( securityFilePath );
      this.folderType = folderType;
      initializeByJson( initWithJson );
   }

   protected FolderSecurity( FolderSecurity copyFolderSecurity )
   {
      // FolderRule has no mutators, so the copy shares rule objects but owns its map; removing,
      // renaming or setting rules on the copy leaves the source's map unchanged.
      this.securityFile = copyFolderSecurity.securityFile;
      this.isDefaultRuleGranting = copyFolderSecurity.isDefaultRuleGranting;
      this.allFolderRule = copyFolderSecurity.allFolderRule;
      this.folderType = copyFolderSecurity.folderType;
      this.folderRuleMap = Generic.hashMap();

      for (FolderRule rule : copyFolderSecurity.folderRuleMap.values())
      {
         this.folderRuleMap.put( rule.getFolderName(), rule );
      }
   }

   /**
    * if there exists no entry for this folder, create one with empty read and read/write security lists
    */
   public void createEmptyFolderEntryIfDoesNotExist( String folderName )
   {
      // An existing entry is left as is, members included.
      if (folderRuleMap.containsKey( folderName ) == false)
      {
         folderRuleMap.put( folderName, new FolderRule( folderName, "", "" ) );
      }
   }

   private void initializeByJson( JSONObject initWithJson )
   {
      // Every key must be present: a missing flag fails on unboxing, and a missing member string
      // fails in FolderRule, which calls length() on it.
      isDefaultRuleGranting = (Boolean) initWithJson.get( DEFAULT_IS_GRANTING_JSON );
      JSONObject allFolderRuleJson = (JSONObject) initWithJson.get( ALL_FOLDER_RULE_JSON );
      String readSecurityList = (String) allFolderRuleJson.get( READ_SECURITY_JSON );
      String readWriteSecurityList = (String) allFolderRuleJson.get( READ_WRITE_SECURITY_JSON );
      // The all-folders rule carries an empty name, the same marker setFolderRule uses for it.
      allFolderRule = new FolderRule( "", readSecurityList, readWriteSecurityList );
      folderRuleMap = Generic.hashMap();

      JSONArray folderRulesJsonArray = (JSONArray) initWithJson.get( FOLDER_RULES_JSON );
      for (int i = 0; i < folderRulesJsonArray.size(); i++)
      {
         JSONObject folderRuleJson = (JSONObject) folderRulesJsonArray.get( i );
         String folderName = (String) folderRuleJson.get( FOLDER_NAME_JSON );
         String folderReadSecurityList = (String) folderRuleJson.get( READ_SECURITY_JSON );
         String folderReadWriteSecurityList = (String) folderRuleJson.get( READ_WRITE_SECURITY_JSON );
         folderRuleMap.put( folderName, new FolderRule( folderName, folderReadSecurityList, folderReadWriteSecurityList ) );
      }
   }

   /**
    * Loads the rules from the security file, or sets empty granting defaults if the file does not exist.
    */
   private void initialize()
   {
      // A missing file gives a granting default with no members and no folder rules; no file is
      // created here.
      if (!securityFile.exists())
      {
         folderRuleMap = Generic.hashMap();
         allFolderRule = new FolderRule( "", "", "" );
         isDefaultRuleGranting = true;
         return;
      }

      try
      {
         String xml = readXmlFile();
         parseXml( xml );
      }
      catch (Exception e)
      {
         log.error("Failed to read or parse folder security file.", e);
         e.printStackTrace();
         folderRuleMap = Generic.hashMap();
         allFolderRule = new FolderRule( "", "", "" );
      }
   }

   private String readXmlFile() throws IOException
   {
      return PTUtility.loadFile(securityFile, "UTF-8");
   }

   private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // Coalescing makes each element's text arrive as one characters event; the reads below take
      // only the single event after a start tag.
      factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
      // External entities are not resolved while reading the security file.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

      StringBuilder xmlBuilder = new StringBuilder( xml );
      byte[] bytesIn = xmlBuilder.toString().getBytes( "UTF-8" );
      ByteArrayInputStream inputStream = new ByteArrayInputStream( bytesIn ); // UTF-8 encoded,
      XMLStreamReader parser = factory.createXMLStreamReader( inputStream );

      Map<String, FolderRule> newFolderRuleMap = Generic.hashMap();

      // Parse the XML data stream
      while ( parser.hasNext() )
      {
         if ( parser.isStartElement() )
         {
            String localName = parser.getLocalName();
            if (localName.equals( DEFAULT_RULE ))
            {
               parser.next();
               if (parser.isCharacters())
               {
                  // Any text other than "true", in any case, reads as false.
                  this.isDefaultRuleGranting = Boolean.parseBoolean( parser.getText() );
               }
            }
            else if (localName.equals( FOLDER ))
            {
               // Advancing past the folder start tag before parseFolder means its loop only sees
               // the child elements.
               parser.next();
               FolderRule rule = parseFolder( parser );
               // A later folder with the same name replaces the earlier one.
               newFolderRuleMap.put( rule.getFolderName(), rule );
            }
            else if (localName.equals( ALL_FOLDER_DEFAULT_RULE ))
            {
               parser.next();
               allFolderRule = parseFolder( parser );
            }
         }
         parser.next();
      }

      // The folder map is replaced only after a complete parse; the default flag and all-folders
      // rule are assigned as they are met.
      folderRuleMap = newFolderRuleMap;

      try
      {
         inputStream.close();
      }
      catch (Exception e)
      {
         // no action needed
      }
      parser.close();
   }

   private FolderRule parseFolder( XMLStreamReader parser ) throws XMLStreamException
   {
      String name = "";
      String readSecurity = "";
      String readWriteSecurity = "";

      while (parser.hasNext())
      {
         if (parser.isStartElement())
         {
            String localName = parser.getLocalName();
            if (localName.equals( NAME ))
            {
               parser.next();
               // An empty element yields no characters event, so the field keeps its "" default.
               if (parser.isCharacters())
               {
                  name = parser.getText();
               }
            }
            else if (localName.equals( READ_SECURITY ))
            {
               parser.next();
               if (parser.isCharacters())
               {
                  readSecurity = parser.getText();
               }
            }
            else if (localName.equals( READ_WRITE_SECURITY ))
            {
               parser.next();
               if (parser.isCharacters())
               {
                  readWriteSecurity = parser.getText();
               }
            }
         }
         else if (parser.isEndElement())
         {
            String localName = parser.getLocalName();
            // Reading stops at the end tag of either rule element, and the outer loop's next()
            // then moves past it.
            if (localName.equals( FOLDER ) || localName.equals( ALL_FOLDER_DEFAULT_RULE ))
            {
               break;
            }
         }
         parser.next();
      }

      return new FolderRule( name, readSecurity, readWriteSecurity );
   }

   /**
    * @return Returns the security rule that applies to the specified folder
    */
   public FolderRule getSecurityForFolder( String folder )
   {
      // Null when the folder has no entry.
      return folderRuleMap.get( folder );
   }

   /**
    * @return Returns all folder rules
    */
   public List<FolderRule> getSecurityForFolders()
   {
      // A sorted snapshot by folder name; later changes to the map do not show in it.
      List<FolderRule> sortedList = new ArrayList<FolderRule>( folderRuleMap.values() );
      Collections.sort( sortedList, new Comparator<FolderRule>()
      {
         @Override
         public int compare( FolderRule rule1, FolderRule rule2 )
         {
            return rule1.getFolderName().compareTo( rule2.getFolderName() );
         }
      } );

      return Collections.unmodifiableList( sortedList );
   }

   /**
    * @return Returns the default folder rule
    */
   public FolderRule getSecurityForAllFolder()
   {
      return allFolderRule;
   }

   public boolean getIsDefaultGranting()
   {
      return isDefaultRuleGranting;
   }

   /**
    * Write the folder security settings to disk.
    *
    * @throws XMLStreamException if there is any error
    */
   protected void saveToFile() throws XMLStreamException {
      FileOutputStream out = null;
      try {
         out = new FileOutputStream(securityFile);
      } catch (FileNotFoundException e) {
         log.error("Failure while writing '" + securityFile + "'.");
         throw new XMLStreamException(e);
      }

      XMLOutputFactory output = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = output.createXMLStreamWriter(out, "UTF-8");
      try {
         writer.writeStartDocument("UTF-8", "1.0");

         // newlines and spaces are written by hand for indenting
         writer.writeCharacters("\n");

         writer.writeStartElement(ROOT_NODE);
         writer.writeCharacters("\n");

         writer.writeStartElement(DEFAULT_RULE);
         writer.writeCharacters("" + this.isDefaultRuleGranting);
         writer.writeEndElement();
         writer.writeCharacters("\n");

         {
            // The all-folders rule is written without a name element, so it parses back with the
            // empty name.
            writer.writeStartElement( ALL_FOLDER_DEFAULT_RULE );
            writer.writeCharacters( "\n" );

            {
               writer.writeCharacters( "    " );
               writer.writeStartElement( READ_SECURITY );
               writer.writeCharacters( allFolderRule.getReadSecurityMembersAsString() );
               writer.writeEndElement();
               writer.writeCharacters( "\n" );

               writer.writeCharacters( "    " );
               writer.writeStartElement( READ_WRITE_SECURITY );
               writer.writeCharacters( allFolderRule.getReadWriteSecurityMembersAsString() );
               writer.writeEndElement();
               writer.writeCharacters( "\n" );
            }

            writer.writeEndElement();
         }

         // Folders are written in map iteration order, not sorted.
         for (FolderRule rule : this.folderRuleMap.values())
         {
            writer.writeCharacters( "\n" );

            writer.writeStartElement(FOLDER);
            writer.writeCharacters( "\n" );

            {
               writer.writeCharacters( "    " );
               writer.writeStartElement(NAME);
               writer.writeCharacters(rule.getFolderName());
               writer.writeEndElement();
               writer.writeCharacters( "\n" );

               writer.writeCharacters( "    " );
               writer.writeStartElement(READ_SECURITY);
               writer.writeCharacters(rule.getReadSecurityMembersAsString());
               writer.writeEndElement();
               writer.writeCharacters( "\n" );

               writer.writeCharacters( "    " );
               writer.writeStartElement(READ_WRITE_SECURITY);
               writer.writeCharacters(rule.getReadWriteSecurityMembersAsString());
               writer.writeEndElement();
               writer.writeCharacters( "\n" );
            }

            writer.writeEndElement();
         }

         writer.writeCharacters("\n");

         writer.writeEndElement();
         writer.writeEndDocument();

         writer.flush();
      } finally {
         if (writer != null) {
            // Closing an XMLStreamWriter does not close the underlying stream, so the file stream
            // is closed separately.
            writer.close();
         }
         IoUtils.closeQuietly(out);
      }
   }

   /**
    * Remove the specified rule, based upon its folder name. The mutated object, this
    * instance, must be explicitly written back to its file by calling {@link #saveToFile()}.
    *
    * @param folderName the folder name to remove
    * @return true if the element was removed, false if not
    */
   protected boolean removeFolder(String folderName)
   {
      FolderRule removed = folderRuleMap.remove( folderName );
      if (removed != null)
      {
         return true;
      }
      return false;
   }

   /**
    * Using the rule specified by oldName, create a new rule with the new name. The old rule will
    * be removed. If the oldName does not exist the method will return false. The mutated object, this
    * instance, must be explicitly written back to its file by calling {@link #saveToFile()}.
    *
    * @param oldName the rule to search for and remove
    * @param newName new name for the rule
    * @return true if the old rule was found and removed, false if not
    */
   public boolean renameFolder(String oldName, String newName)
   {
      FolderRule oldRule = folderRuleMap.remove(oldName);

      if (oldRule == null)
      {
         return false;
      }

      // Rebuilding through the comma strings keeps the same members. A rule already stored under
      // newName is replaced.
      FolderRule newRule = new FolderRule( newName, oldRule.getReadSecurityMembersAsString(), oldRule.getReadWriteSecurityMembersAsString() );
      folderRuleMap.put( newName, newRule );

      return true;
   }

   /**
    * Set the folder rule specified for this instance. If the folder already exists for the specified
    * rule the existing rule will be replaced. A rule without a folder name becomes the all-folders rule.
    *
    * @param newFolderRule the rule to be replaced or added
    * @return false if the rule is null, true otherwise
    */
   public boolean setFolderRule(FolderRule newFolderRule) {
      if( newFolderRule == null )
      {
         return false;
      }

      String folderName = newFolderRule.getFolderName();
      if( folderName == null || folderName.length() == 0 )
      {
         //this is the default rule
         allFolderRule = newFolderRule;
      }
      else
      {
         this.folderRuleMap.put( newFolderRule.getFolderName(), newFolderRule );
      }

      return true;
   }

   public int getFolderType()
   {
      return folderType;
   }
}
