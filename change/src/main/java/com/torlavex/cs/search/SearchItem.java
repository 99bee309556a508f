/*
 * Builds one Lucene Document for a CR or task. The constructor adds the object id as the path
 * field. Each addAttr call adds one attribute field and appends its value to a running text.
 * getDoc adds that text as a catch-all field before returning the document, so getDoc belongs
 * after the last addAttr call.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 *  This class represents the individual Change request or task payload for an indexing item in lucene.
 */
public class SearchItem
{
    private Document doc;
    /**
     * Space-separated values of every attribute added, in call order, later indexed as
     * _all_attr_values.
     */
    private StringBuilder problemContents;
    private String object_ID;

    public SearchItem(String object_ID)
    {
        this.doc = new Document();
        this.problemContents = new StringBuilder();
        this.object_ID = object_ID;
        // Stored and not analyzed, so the whole id can be matched exactly and read back as the
        // result's name.
        this.doc.add(new Field("path", this.object_ID, Field.Store.YES, Field.Index.NOT_ANALYZED));
    }

   public void addAttr(String attName, String attVal)
   {
           AttributeEntry fse = PTUtility.getSystemData().getAttributeEntry(attName);
           // Extended-text values are converted from HTML to plain text before they go into both
           // their own field and the catch-all text.
           if (fse != null && fse.webTypeEquals("CCM_EXTENDED_TEXT")) {
            attVal  =  ExtendedTextMgr.fromHtmlString(attVal).toText();
        }

        this.problemContents = this.problemContents.append(attVal);
        this.problemContents = this.problemContents.append(" ");
        // The first matching branch decides the field. Not analyzed keeps the value as a single
        // exact term; analyzed splits it into searchable words.
        if (attName.equals("dbpath")) {
            // dbpath also adds a stored dbAlias field holding the database's label, which search
            // results read back.
            this.doc.add(new Field("dbAlias", ServiceLocator.databaseInfoProvider().getDatabase(attVal).getLabel(), Field.Store.YES, Field.Index.NOT_ANALYZED));
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else if (attName.equals("cvtype")) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else if (attName.equals("modifiable_in")) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.ANALYZED));
        } else if (attName.equals("cvid")) { //  CVID is stored and not analyzed, so it isn't broken up.
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else if (attName.equals(PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute())) { //  the read security value is stored and not analyzed
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.NOT_ANALYZED));
        } else if (PTUtility.getSystemData().getCrSearchDisplayAttributes().contains(attName)) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.ANALYZED));
        } else if (PTUtility.getSystemData().getTaskSearchDisplayAttributes().contains(attName)) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.ANALYZED));
        } else if (CrAclParser.getInstance().getAclAttributes().contains(attName)) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.ANALYZED));
        } else if (TaskAclParser.getInstance().getAclAttributes().contains(attName)) {
            this.doc.add(new Field(attName, attVal, Field.Store.YES, Field.Index.ANALYZED));
        } else {
            // Any other attribute is searchable but not stored, so it can't be read back from a
            // hit.
            this.doc.add(new Field(attName, attVal, Field.Store.NO, Field.Index.ANALYZED));
        }
   }

   public Document getDoc()
   {
           this.doc.add(new Field("_all_attr_values", this.problemContents.toString(), Field.Store.NO, Field.Index.ANALYZED));
           return this.doc;
   }

   public String getObjectID()
   {
           return this.object_ID;
   }
}
