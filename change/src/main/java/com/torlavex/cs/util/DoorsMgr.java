package com.torlavex.cs.util;

import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.user.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Loads a DOORS attribute document from an attachment into the inherited XML document and finds
 * attribute value nodes in it. Both getData methods read whichever document was loaded last.
 */
public class DoorsMgr extends XmlMgrBase
{
    private static final Logger LOG = Logger.getLogger(DoorsMgr.class);

    public static final String TAG_OBJ_RC = "OBJ_RC";
    public static final String TAG_RC_ID = "rcID";
    public static final String TAG_DYNAMIC_ATTRS_ORIG = "DYNAMIC_ATTRS_ORIG";
    public static final String TAG_DYNAMIC_ATTRS_NEW = "DYNAMIC_ATTRS_NEW";
    public static final String TAG_DOORS_ATTR = "DOORS_ATTR";
    public static final String TAG_NAME = "NAME";
    public static final String TAG_TYPE = "TYPE";
    public static final String TAG_RANGE = "RANGE";
    public static final String TAG_MIN = "MIN";
    public static final String TAG_MAX = "MAX";
    public static final String TAG_ITEM = "ITEM";
    public static final String TAG_VALUE = "VALUE";
    public static final String TAG_DEFAULT_AR = "DEFAULT_AR";
    public static final String TAG_USER = "USER";
    public static final String TAG_GROUP = "GROUP";

    public static final String ATTR_VERSION = "VERSION";
    public static final String ATTR_READ = "Read";

    /**
     * Constructor
     */
    public DoorsMgr ()
    {
        super();
    }

    /**
     * Caches attachment strAid and loads it as the XML document. strAid must parse as an int,
     * because a NumberFormatException is not caught here. Attachment service and load failures
     * both surface as CsApiException code 1000.
     */
    public void LoadDoorsAttribute(UserInfo user,
                                   String strAid,
                                   String encoding)
            throws CsApiException
    {
        CachedDownload cachedDownload;
        try {
             cachedDownload = ServiceLocator.attachmentService().cacheAttachment(user, Integer.parseInt(strAid), "attachment");
        } catch (ChangeRuntimeException cre) {
            throw new CsApiException(cre.getMessage(), 1000);
        }

        PTError error = new PTError();
        // Only the file name is passed, and loadTempFile rebuilds the path under the temp
        // directory. An object type of "BINARY" makes it inflate the data first.
        loadTempFile(cachedDownload.getTempFile().getName(),
                cachedDownload.getObjectType(),
                encoding,
                error);
        // loadTempFile reports problems through error instead of throwing, so this check is the
        // only way they reach the caller.
        if (error.isFatalError()) {
            throw new CsApiException(error.getMessage(), 1000);
        }
    }

    public String GetNodeData(Node node)
    {
        return super.GetAttributeNodeValue(node);
    }

    /**
     * Get the value of an attribute that is not specific to a configuration;
     * that is, not within an OBJ_RC element. For example:
     *   <OBJ_NAME>
     *      <DOORS_ATTR>
     *          <NAME ...>attr1</NAME>
     *          <TYPE ...>STRING</TYPE>
     *          <VALUE>value</VALUE>
     *      </DOORS_ATTR>
     *      <DOORS_ATTR>
     *          <NAME ...>attr2</NAME>
     *          <TYPE ...>INT</TYPE>
     *          <VALUE>value</VALUE>
     *      </DOORS_ATTR>
     *      ...
     *   </OBJ_NAME>
     *
     * @param attrName   Name of the attribute for which to search.
     * @param whichValue Which value to return:
     *                       "VALUE", "VERSION", "DEFAULT_AR," "Read".
     *                   To get the value of an attribute element, use
     *                       "xxx_HDR_ATTR" where xxx can be "OBJ", "FMT", or
     *                       "REL".
     * @param nodeName Name of the node to search. Values can be "OBJ_NAME",
     *                          "FMT_HDR_ATTR", "REL_HDR_ATTR", "FMT_ATTR",
     *                          "body".
     * @return  Node that contains the attribute value. This is the node that
     *          begins the tag of the value node. Feed the node to
     *          GetNodeData() to get the value.
     */
    public Node getData(String attrName, String whichValue, String nodeName)
            throws CsApiException
    {
        try
        {
            // The search starts at the document's first child, so nodeName must be a direct or
            // later sibling-level element reachable from there.
            Node nd = GetFirstObjectNodeByName(getDocument().getFirstChild(), nodeName, "");
            if (nd == null)
            {
                LOG.error(nodeName + " is invalid.");
                throw new CsApiException(nodeName + " is invalid.",
                        1000);
            }
            // Returns null when no DOORS_ATTR under nd has a matching NAME.
            return getNodeWithinDoorsAttribute(attrName, whichValue, nd);
        }
        catch (Exception e)
        {
            // Every exception in the try, including the code 1000 CsApiException for a missing
            // node, is logged and replaced by code 4. Callers therefore only ever see code 4 from
            // this method.
            LOG.error("Failed to access DOORS data.", e);
            throw new CsApiException("DoorsMgr: getData: Failed to access DOORS data.",
                                        4);
        }
    }

    /**
     * Get the value of an attribute that is specific to a configuration;
     * that is, within the OBJ_RC element with the given rcID. For example:
     *   <OBJ_RC rcID="attrginkgo">
     *     <body>
     *      <DOORS_ATTR>
     *          <NAME ...>attr1</NAME>
     *          <TYPE ...>STRING</TYPE>
     *          <VALUE>value</VALUE>
     *      </DOORS_ATTR>
     *      <DOORS_ATTR>
     *          <NAME ...>attr2</NAME>
     *          <TYPE ...>INT</TYPE>
     *          <VALUE>value</VALUE>
     *      </DOORS_ATTR>
     *      ...
     *     </body>
     *  </OBJ_RC>
     *
     * @param attrName   Name of the attribute for which to search.
     * @param whichValue Which value to return:
     *                       "VALUE", "MAX," "Read".
     * @param nodeName Name of the node to search. Values can be "body"
     *                          "FMT_HDR_ATTR", "REL_HDR_ATTR", "FMT_ATTR",
     *                          "body".
     * @param id    The rcID of the OBJ_RC.
     * @return  Node that contains the attribute value. This is the node that
     *          begins the tag of the value node. Feed the node to
     *          GetNodeData() to get the value.
     */
    public Node getData(String attrName,
                        String whichValue,
                        String nodeName,
                        String id)
            throws CsApiException
    {
        try
        {
            // rcID matching walks the OBJ_RC siblings in document order, starting from the first
            // one found.
            Node nd = GetFirstObjectNodeByName(getDocument().getFirstChild(), TAG_OBJ_RC, "");
            if (nd == null)
            {
                LOG.error("DOORS XML is invalid: missing OBJ_RC.");
                throw new CsApiException("DOORS XML is invalid: missing OBJ_RC.",
                                            1000);
            }

            // Find node whose rcID matches id:
            while (nd != null) {
                // An OBJ_RC without children has no rcID to compare, so it is skipped rather than
                // treated as an error.
                if (nd.hasChildNodes() == false) {
                    nd = GetNextObjectNodeByName(nd, TAG_OBJ_RC);
                    continue;
                }

                // Get the current node's rcID attribute:
                Node attrRcId = GetFirstAttributeNodeByName(nd.getFirstChild(),
                                                            TAG_RC_ID,
                                                            "");
                String ndId = GetAttributeNodeValue(attrRcId);
                // id must not be null, otherwise the NullPointerException ends up as code 4. When
                // several OBJ_RC elements share the rcID, the first one wins.
                if (id.equals(ndId)) {
                    // We found the right node.
                    return getNodeWithinDoorsAttribute(attrName, whichValue,
                                GetFirstObjectNodeByName(nd.getFirstChild(), nodeName, ""));
                }
                
                nd = GetNextObjectNodeByName(nd, TAG_OBJ_RC);
            }

            // No OBJ_RC carries the requested rcID.
            return null;
        }
        catch (Exception e)
        {
            LOG.error("Failed to access DOORS data.", e);
            throw new CsApiException("DoorsMgr: getData: Failed to access DOORS data",
                                        4);
        }
    }

    /**
     * Get the value node of the specified attribute.
     *
     * @param attrName    Name of attribute for which to search.
     * @param whichValue  Which value to return.
     * @param doorsAttrNode Node in which to search for the attribute.
     * @return            Node on which to call GetNodeData() to get the value
     *                    of the attribute.
     */
    private Node getNodeWithinDoorsAttribute(String attrName,
            String whichValue,
            Node doorsAttrNode)
            throws CsApiException
    {
        try
        {
            // Search for the attribute:
            Node nd = GetFirstObjectNodeByName(doorsAttrNode.getFirstChild(), TAG_DOORS_ATTR, "");
            // DOORS_ATTR siblings are scanned in order, and the first whose NAME equals attrName
            // is used, so later duplicates are never reached.
            while (nd != null)
            {
                // A childless DOORS_ATTR aborts the whole search, unlike the OBJ_RC loop, which
                // skips it. The catch below turns this into code 4.
                if (nd.hasChildNodes() == false)
                {
                    LOG.error("DOORS_ATTR is invalid");
                    throw new CsApiException("DOORS_ATTR is invalid", 1000);
                }

                // Get the NAME node:
                Node name = GetFirstAttributeNodeByName(nd.getFirstChild(), TAG_NAME, "");
                String strNdName = GetAttributeNodeValue(name);
                if (strNdName.equals(attrName))
                {
                    // Get the VALUE node and return it:
                    return GetFirstAttributeNodeByName(nd.getFirstChild(), whichValue, "");
                }
                nd = GetNextObjectNodeByName(nd, TAG_DOORS_ATTR);
            }
        }
        catch (Exception e)
        {
            LOG.error("Failed to access DOORS data.", e);
            throw new CsApiException("DoorsMgr: getData: Failed to access DOORS data",
                                        4);
        }
        // Reached only when no DOORS_ATTR name matched.
        return null;
    }

    /**
     * Compress the DOORS XML data.
     *
     * @param data
     * @return      Compressed XML data as a byte array.
     */
    public byte[] compress(String data) throws IOException, Exception {
        try {
            // The bytes use the platform default charset. decompress decodes with the encoding it
            // is given, so a round trip matches only when that encoding is the default one.
            byte[] input = data.getBytes();

            Deflater def = new Deflater();
            def.setLevel(Deflater.DEFAULT_COMPRESSION);
            def.setInput(input);
            // finish() must come before the loop. Without it, finished() never becomes true and
            // the loop never ends.
            def.finish();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Use a fairly small buffer here.
            byte[] buf = new byte[1024];
            int n;
            while (!def.finished()) {
                n = def.deflate(buf);
                bos.write(buf, 0, n);
            }
            bos.close();
            // end() releases the native zlib memory. The Deflater cannot be used afterwards.
            def.end();

            return bos.toByteArray();
        }
        catch (IOException exc) {
            LOG.error("IO Exception.", exc);
            throw(exc);
        }
        catch (Exception exc) {
            LOG.error("Fatal Exception.", exc);
            throw(exc);
        }
    }

    /**
     * Inflate the raw data.
     * 
     * @param compressedData    Data to decompress.
     * @param encoding          What character encoding to use.
     * @return                  Un-compressed data.
     * 
     * @throws DataFormatException
     * @throws IOException
     * @throws Exception 
     */
    public String decompress(byte[] compressedData,
                             String encoding) 
            throws DataFormatException, IOException, Exception
    {
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(compressedData);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Use a fairly small buffer here.
            byte[] buf = new byte[1024];
            int n;
            while (!inflater.finished()) {
                n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    inflater.end();
                    throw new DataFormatException("Incomplete compressed data");
                }
                bos.write(buf, 0, n);
            }
            bos.close();
            // end() releases the native zlib memory held by the Inflater.
            inflater.end();

            // Return what we got:
            String s = new String(bos.toByteArray(), encoding);
            // make into UTF-8:
            byte [] theByteArray = s.getBytes("UTF-8");
            return new String(theByteArray, "UTF-8");
        }
        catch (DataFormatException exc) {
            LOG.error("Data format exception.", exc);
            throw(exc);
        }
        catch (IOException exc) {
            LOG.error("IO exception.", exc);
            throw(exc);
        }
        catch (Exception exc) {
            LOG.error("Fatal exception.", exc);
            throw(exc);
        }
    }

    /**
     * Reads the temp file, decodes it, deletes it and loads the text as the XML document. Nothing
     * is thrown; every failure is recorded in error.
     */
    private void loadTempFile(String name, String contentType,
                              String encoding,
                              PTError error)
    {
        BufferedInputStream istr = null;
        // Plain concatenation, so getTempDir() must already end with a path separator.
        String strFileName = PTUtility.getTempDir() + name;
        File theFile;
        try
        {
            theFile = new File(strFileName);
            if (theFile.exists() == false || theFile.canRead() == false)
            {
                error.setGeneralError("Failed to read DOORS attribute data");
                LOG.error("Failed to read DOORS attribute data");
                return;
            }
        }
        catch (NullPointerException e)
        {
            LOG.error("DOORS attribute file not found Exception: " + e.getMessage());
            error.setGeneralError("DOORS attribute file not Found");
            return;
        }
        catch (SecurityException e)
        {
            LOG.error("DOORS attribute file access exception: " + e.getMessage());
            error.setGeneralError("DOORS attribute file not accessible");
            return;
        }
        try
        {
            istr = new BufferedInputStream(new FileInputStream(strFileName), 1024);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte [] buf = new byte[1024];
            int readLength;

            //write temp file content to a stream
            while ((readLength = istr.read(buf)) > 0){
                bos.write(buf, 0, readLength);
            }
            bos.close();

            // Is the data compressed?
            String fmtData = "";
            // "BINARY" marks deflate-compressed content. Any other type is read as text in the
            // given encoding.
            if (contentType.equals("BINARY")) {
                // Yes. Inflate it.
                fmtData = decompress(bos.toByteArray(), encoding);
            } else {
                // No. Decode it with the given encoding:
                String data = new String(bos.toByteArray(), encoding);
                // make into UTF-8:
                byte [] theByteArray = data.getBytes("UTF-8");
                fmtData = new String(theByteArray, "UTF-8");
            }

            bos = null;
            buf = null;  // free mem

            //close the stream
            istr.close();
            //close the file
            istr = null;

            // After a successful read and decode the file is deleted here. A failed delete is only
            // logged and the load continues.
            boolean rslt = theFile.delete();
            if (!rslt) {
                LOG.error("Failed to delete file: " + name);
            }

            if (LOG.isDebugEnabled()) {
                LOG.info("Uncompressed data: " + fmtData);
            }

            // error is passed on so that the caller's isFatalError check also covers XML parsing.
            LoadXMLDocument(fmtData, error);
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown encoding name or corrupt compressed data, collapses
            // into this single general message.
            error.setGeneralError("DOORS attribute file not accessible");
            LOG.error("File Exception.", e);
            IoUtils.closeQuietly(istr);
            theFile.delete();
            return;
        }
    }

}
