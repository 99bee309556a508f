package com.torlavex.cs.ldap;

import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * TdsApplicationRegistry is a list of databases to be registered with TDS. This list is used for
 * both delta registration of new entries to TDS and also to locate a database name from a given
 * database ID.
 * 
 */
public class TdsApplicationRegistry extends Observable {

    static final Logger log = Logger.getLogger(TdsApplicationRegistry.class);
    
    /**
     * These element names are shared by saveToFile and parseRegistryEntry. Renaming one stops
     * existing files from being read back.
     */
    private static final String TDS_APPLICATION_REGISTRY = "tds-application-registry";
    private static final String ENTRY = "entry";
    private static final String DATABASE_NAME = "database-name";
    private static final String DATABASE_ALIAS = "database-alias";
    private static final String REGISTERED = "registered";
    private static final String REGISTERED_BY_ANOTHER = "registered-by-another";
    private static final String DATABASE_ID = "database-id";
    private static final String MODIFIED = "modified";

    /** Singleton */
    private static TdsApplicationRegistry INSTANCE = null;

    /**
     * The full path name of the TDS application registry file, including the file name.
     */
    private final String tdsApplicationRegistryFile;

    /** The simple file name, corresponding to tdsApplicationRegistryFile. */
    private final String TDS_APP_REGISTRY_FILE_NAME = "rds_application_registry.xml";

    /**
     * The TDS Application Registry entries linked list, usually CCM databases, used to register with
     * TDS ($ALIAS), in-memory and regularly persisted to file.
     */
    private List<TdsApplicationRegistryEntry> tdsApplicationRegistryEntries =
        Collections.synchronizedList(new ArrayList<TdsApplicationRegistryEntry>());

    /**
     * Constructor.
     * 
     * @param dir The directory of the TDS application registry file.
     */
    private TdsApplicationRegistry(String dir) {
        // No separator is added, so dir must end with one: "conf/" gives
        // "conf/rds_application_registry.xml".
        tdsApplicationRegistryFile = dir + TDS_APP_REGISTRY_FILE_NAME;
        // Any load failure is only logged, and the registry keeps whatever entries were parsed
        // before it.
        try {
            initialize();
        } catch (Exception e) {
            // There is nothing that can be done with this
            log.debug("Unable to load " + tdsApplicationRegistryFile, e);            
        }
    }

    /**
     * Get the singleton instance of TdsApplicationRegistry.
     * 
     * @return TdsApplicationRegistry the singleton
     */
    public static TdsApplicationRegistry getInstance() {
        // Created on first call and reused afterwards, in the directory from
        // PTUtility.getWsconfigDir.
        if (INSTANCE == null) {
            INSTANCE = new TdsApplicationRegistry(PTUtility.getWsconfigDir());
        }
        return INSTANCE;
    }

    /**
     * Returns the database name given the database ID, in the context of the local server.
     * 
     * @param databaseId the database Id
     * @return the database name
     */
    public String getDatabaseName(String databaseId) {
        
        String databaseName = null;
        // Entries without an id are skipped. The first match wins, and null is returned when none
        // matches.
        for(TdsApplicationRegistryEntry entry : tdsApplicationRegistryEntries){
            if(entry.getDatabaseId() != null && entry.getDatabaseId().equals(databaseId)){
                databaseName = entry.getDatabaseName();
                break;
            }
        }
        return databaseName;
    }

    /**
     * Adds the application registry entry to the list. Must be followed by a call to saveToFile,
     * after all additions/deletions/updates.
     * 
     * @param tdsApplicationRegistryEntry
     */
    public void add(TdsApplicationRegistryEntry tdsApplicationRegistryEntry) {
        // Duplicates are not checked. Observers are not told either; notifyRegistrar starts the
        // registrar.
        tdsApplicationRegistryEntries.add(tdsApplicationRegistryEntry);
    }

    /**
     * Removes the application registry entry from the list. Must be followed by a call to
     * saveToFile, after all additions/deletions/updates.
     * 
     * NOTE: You may prefer to use setDeleted so that the entry is also unregistered from TDS.
     * 
     * @param tdsApplicationRegistryEntry
     */
    public void remove(TdsApplicationRegistryEntry tdsApplicationRegistryEntry) {
        // Matching uses TdsApplicationRegistryEntry.equals, which compares database names only, so
        // the first entry with that name is removed.
        tdsApplicationRegistryEntries.remove(tdsApplicationRegistryEntry);
    }

    /**
     * Given a database name, this returns the corresponding TdsApplicationRegistryEntry, if found.
     * 
     * @param databaseName
     * @return TdsApplicationRegistryEntry
     */
    public TdsApplicationRegistryEntry getTdsApplicationRegistryEntry(String databaseName) {
        TdsApplicationRegistryEntry tdsApplicationRegistryEntry = null;

        // The first entry with an exactly equal name is returned, or null when there is none.
        for (TdsApplicationRegistryEntry entry : tdsApplicationRegistryEntries) {
            if (entry.getDatabaseName().equals(databaseName)) {
                tdsApplicationRegistryEntry = entry;
                break;
            }
        }

        return tdsApplicationRegistryEntry;
    }

    /**
     * Modify the alias of the given database; the entry is flagged as modified if the alias
     * changed. Must be followed by a call to saveToFile, after all additions/deletions/updates.
     * 
     * @param databaseName
     * @param newAlias
     */
    public void modify(String databaseName, String newAlias) {
        // Only the first entry with this name is changed. An unchanged alias leaves isModified as
        // it was, so no re-registration happens.
        for (TdsApplicationRegistryEntry entry : tdsApplicationRegistryEntries) {
            if (entry.getDatabaseName().equals(databaseName)) {
                if (!entry.getDatabaseAlias().equals(newAlias)) {
                    entry.setDatabaseAlias(newAlias);
                    entry.setModified(true);
                }
                break;
            }
        }
    }

    /**
     * Set the deleted flag on the database. Must be followed by a call to saveToFile, after all
     * additions/deletions/updates.
     * 
     * @param databaseName identifies the database to be deleted
     */
    public void setDeleted(String databaseName) {
        // Unknown names are ignored. The entry stays in the list until the registrar removes it
        // after unregistering it.
        TdsApplicationRegistryEntry tdsApplicationRegistryEntry = getTdsApplicationRegistryEntry(databaseName);
        if (tdsApplicationRegistryEntry != null) {
            tdsApplicationRegistryEntry.setDeleted(true);
        }
    }

    /**
     * Writes out the database names and the registration flags, for each entry.
     * 
     * @throws XMLStreamException
     */
    public void saveToFile() throws XMLStreamException {
        // The file is rewritten from the start on every call.
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(tdsApplicationRegistryFile);
        } catch (FileNotFoundException e) {
            log.error("Failure while writing '" + tdsApplicationRegistryFile + "'.", e);
            // Wrapped so that callers see a single exception type.
            throw new XMLStreamException(e);
        }

        XMLOutputFactory ofactory = XMLOutputFactory.newInstance();
        XMLStreamWriter sWriter = ofactory.createXMLStreamWriter(fout, "UTF-8");

        try {

            sWriter.writeStartDocument("UTF-8", "1.0");

            sWriter.writeCharacters("\n");
            sWriter.writeStartElement(TDS_APPLICATION_REGISTRY);

            // Element order here is free; parseRegistryEntry matches the elements by name.
            for (TdsApplicationRegistryEntry entry : tdsApplicationRegistryEntries) {
                sWriter.writeCharacters("\n");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(ENTRY);
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(DATABASE_NAME);
                sWriter.writeCharacters(entry.getDatabaseName());
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(DATABASE_ALIAS);
                sWriter.writeCharacters(entry.getDatabaseAlias());
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                // A missing id is written as an empty element, which parseRegistryEntry turns back
                // into null.
                sWriter.writeStartElement(DATABASE_ID);
                if (entry.getDatabaseId() != null) {
                    sWriter.writeCharacters(entry.getDatabaseId());
                }                
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(REGISTERED);
                // Written as "true" or "false" and read back with Boolean.valueOf.
                sWriter.writeCharacters(String.valueOf(entry.isRegistered()));
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(REGISTERED_BY_ANOTHER);
                sWriter.writeCharacters(String.valueOf(entry.isRegisteredByAnother()));
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeCharacters("    ");
                sWriter.writeStartElement(MODIFIED);
                sWriter.writeCharacters(String.valueOf(entry.isModified()));
                sWriter.writeEndElement();
                sWriter.writeCharacters("\n");

                sWriter.writeCharacters("    ");
                sWriter.writeEndElement();
            }

            sWriter.writeCharacters("\n");
            sWriter.writeEndElement();
            sWriter.writeEndDocument();
            sWriter.flush();

        } finally {
            if (sWriter != null) {
                sWriter.close();
            }
            IOUtils.closeQuietly(fout);
        }

    }

    /**
     * Notifies the observers (including TdsApplicationRegistrar), of a change in the list, so it
     * can start the registration process (for New/Delete/Modify operations).
     */
    public void notifyRegistrar() {

        // Without setChanged, notifyObservers does nothing. Observers run on the calling thread
        // before this returns.
        this.setChanged();
        notifyObservers();

    }

    /**
     * Use within a synchronized block.
     * 
     * @return the list of entries in the registry.
     */
    public List<TdsApplicationRegistryEntry> getTdsApplicationRegistryEntries() {
        // This is the live list, not a copy. Iterate it only while synchronized on it, as the
        // registrar does.
        return tdsApplicationRegistryEntries;
    }
    
    /**
     * Returns true if all the entries are registered and none is modified or deleted.
     * 
     * @return whether nothing is left to process
     */
    public boolean isAllRegistered() {

        boolean isAllRegistered = true;
        // An empty registry counts as all registered.
        for (TdsApplicationRegistryEntry tdsApplicationRegistryEntry : tdsApplicationRegistryEntries) {
            if (!tdsApplicationRegistryEntry.isRegistered() || tdsApplicationRegistryEntry.isModified() || tdsApplicationRegistryEntry.isDeleted()) {
                isAllRegistered = false;
                break;
            }
        }

        return isAllRegistered;
    }

    /**
     * The initializer for the TDS app registry.
     * 
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     * @throws IOException
     * 
     */
    private void initialize() throws XMLStreamException, UnsupportedEncodingException,
        IOException {
        
        XMLInputFactory ifactory = XMLInputFactory.newInstance();
        // Coalescing returns each element's text in one piece. DTD and external entity support are
        // turned off.
        ifactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        ifactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        ifactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        
        // The whole file is read as UTF-8 before parsing begins.
        ByteArrayInputStream in =
            new ByteArrayInputStream(IoUtils.readFile(tdsApplicationRegistryFile, "UTF-8").getBytes("UTF-8"));
        
        XMLStreamReader sReader = ifactory.createXMLStreamReader(in);
        while (sReader.hasNext()) 
        {                
            // Each entry element is handed to parseRegistryEntry, which reads up to the end of
            // that entry.
            if (sReader.isStartElement() && sReader.getLocalName().equals(ENTRY)) {
                sReader.next();
              
                try {
                    TdsApplicationRegistryEntry entry = parseRegistryEntry(sReader);
                    if (entry != null) {
                        add(entry);
                    }
                } catch(Exception e) {
                    // A bad entry is logged and skipped; loading continues with the rest of the
                    // file.
                    log.warn(e.getMessage());
                    continue;
                }                
            }
            sReader.next();
        }
        IoUtils.closeQuietly(in);
    }
    
    /**
     * Child elements are read until the end of the entry. Unknown elements are ignored, and absent
     * flags stay false.
     */
    private TdsApplicationRegistryEntry parseRegistryEntry(XMLStreamReader sReader) throws XMLStreamException {
                
        String databaseName = null;
        String databaseAlias = null;
        String databaseId = null;
        boolean registered = false;
        boolean registeredByAnother = false;
        boolean modified = false;
              
        while (sReader.hasNext()) {
            if (sReader.isStartElement()) {

                String startElementLocalName = sReader.getLocalName();
                
                if (startElementLocalName.equals(DATABASE_NAME)) {
                    databaseName = sReader.getElementText();
                } else if (startElementLocalName.equals(DATABASE_ALIAS)) {
                    databaseAlias = sReader.getElementText();
                } else if (startElementLocalName.equals(DATABASE_ID)) {
                    databaseId = sReader.getElementText();
                } else if (startElementLocalName.equals(REGISTERED)) {
                    registered = Boolean.valueOf(sReader.getElementText());
                } else if (startElementLocalName.equals(REGISTERED_BY_ANOTHER)) {
                    registeredByAnother = Boolean.valueOf(sReader.getElementText());
                } else if (startElementLocalName.equals(MODIFIED)) {
                    modified = Boolean.valueOf(sReader.getElementText());
                } 
            } else if (sReader.isEndElement() && sReader.getLocalName().equals(ENTRY)) {
                break;
            }
            sReader.next();
        }
        
        TdsApplicationRegistryEntry entry = null;
         
        // An entry without a name or an alias yields null.
        if (databaseName != null && databaseAlias != null) {
                
            // An empty database-id element, as saveToFile writes for a missing id, becomes null.
            entry = new TdsApplicationRegistryEntry(databaseName, databaseAlias, "".equals(databaseId) ? null : databaseId);
            entry.setRegistered(registered);
            entry.setRegisteredByAnother(registeredByAnother);
            entry.setModified(modified);
        }
        
        return entry;
    }
}
