/*
 * Holds one parsed XML document of electronic signatures and walks its e_signature elements with a
 * single shared cursor, Traversal. GetFirstESignature resets that cursor and GetNextESignature
 * advances it, so every loop here must start with GetFirstESignature, and no two walks may
 * interleave. generateESignature fills in the first signature's message. It authenticates the
 * named user against the local admin service or the LDAP cache, writes the authenticated names,
 * the object's create_time and the current time into the message, and then stores a salted Base64
 * digest of the serialized message node. verifySignature recomputes that digest in the same way
 * and compares the two strings. The other to* methods, apart from toRTF, render each signature's
 * message fields as JavaScript, HTML, CSV, plain text, option elements or header-less XML.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeException;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Constructs, generates, and verifies Electronic Signature data.
 */
public class ESignatureMgr extends XmlMgrBase {
   /**
    * The lookup helpers below log missing nodes at info level and return null instead of throwing;
    * authentication outcomes are logged here as well.
    */
   static final Logger log = Logger.getLogger(ESignatureMgr.class);

   // An instance of this class is constructed over one XML set of e-signature data.

   // Default digital signature version
   public static final String DFLT_VERSION = "1.1";

   // Default digital signature algorithm
   public static final String DFLT_DIGEST_ALG = "SHA2";

   // Part of the signature XML:
   // --------------------------
   //
   //  <?xml version="1.0" encoding="<enc>"?>             XML ALL
   //  <e_signatures>                                     XML ALL (optional)
   //   <e_signature digest=<d>                           XML ALL (optional)
   //    version=<v>                                      XML ALL
   //    digest_algorithm=<alg> >                         XML ALL
   //         <message fullname=<f>                       XML ALL - message
   //         username=<u>                                XML ALL - message
   //         date=<t>                                    XML ALL - message
   //         purpose=<i>                                 XML ALL - message
   //         comment=<c>                                 XML ALL - message
   //         attribute=<a>                               XML ALL - message (optional)
   //         cvid=<v>                                    XML ALL - message (optional)
   //         create_time=<t>                             XML ALL - message (optional)
   //         />                                          XML ALL - message
   //   </e_signature>                                    XML ALL
   //  </e_signatures>                                    XML ALL (optional)

   public static final String TAG_E_SIGNATURES = "e_signatures";
   /**
    * Element for one signature. It carries the digest, digest_algorithm and version attributes,
    * which sit outside the message element and so are not covered by the digest.
    */
   public static final String TAG_E_SIGNATURE = "e_signature";
   //
   public static final String TAG_MESSAGE = "message";
   /**
    * Base64 digest written by generateESignature and compared by verifySignature.
    */
   public static final String TAG_DIGEST = "digest";
   /**
    * Name passed to computeDigest. The value "SHA2" is mapped to SHA-256, and any other value is
    * handed to MessageDigest unchanged.
    */
   public static final String TAG_DIGEST_ALGORITHM = "digest_algorithm";
   public static final String TAG_VERSION = "version";
   //
   public static final String TAG_FULLNAME = "fullname";
   /**
    * Name typed by the signer. generateESignature requires it and then overwrites it with the
    * authenticated user name.
    */
   public static final String TAG_USERNAME = "username";
   /**
    * Holds epoch milliseconds as a decimal string, set at signing time. Every renderer parses it
    * with Long.parseLong, so a missing or non-numeric value makes them throw
    * NumberFormatException.
    */
   public static final String TAG_DATE = "date";
   public static final String TAG_PURPOSE = "purpose";
   public static final String TAG_COMMENT = "comment";
   public static final String TAG_ATTRIBUTE = "attribute";
   /**
    * Handed to ChangeApi together with the caller's object id to look up create_time; it must be
    * non-empty before signing.
    */
   public static final String TAG_CVID = "cvid";
   /**
    * Filled by generateESignature from the object's create_time attribute, so it becomes part of
    * the digested message.
    */
   public static final String TAG_CREATE_TIME = "create_time";

   /**
    * Encoding declared by toString(); toXML serializes with UTF-8 instead and then drops the
    * header.
    */
   public static final String SIGNATURE_ENCODING = "US-ASCII";

   /**
    * Cursor shared by GetFirstESignature, GetNextESignature, GetLastESignature and every loop in
    * this class. Null means no walk has started or the last walk ran past the end.
    */
   private Node Traversal;          // Traversal of e_signature nodes

   /**
    * Error sink shared with the XML loader and with ChangeApi; after each call that reports
    * through it, the code checks isFatalError.
    */
   private PTError ptError;

   ////

   public ESignatureMgr(PTError ptError_)
   {
       super();

       ptError = ptError_;

       // Starting with no cursor makes GetNextESignature throw until GetFirstESignature has run.
       Traversal = null;
   }

   /**
    * Load a string into an ESignature XML parser
    *
    * @param eSignatureXML Signature to parse
    */
   public void LoadESignature(String eSignatureXML) throws SignatureException
   {
       // Parse failures are recorded in ptError rather than thrown, so the check below turns a
       // fatal state into a SignatureException carrying the recorded message.
       LoadXMLDocument(eSignatureXML, ptError);

       if (ptError.isFatalError())
           throw new SignatureException(ptError.getMessage());
   }

   /**
    * Converts object to Javascript representation
    *
    * @param jsParentObjName
    * @return
    * @throws Exception 
    */ 
   public String toJavascript (String jsParentObjName) throws Exception
   {
       StringBuilder xml = new StringBuilder("");
       // i is the JavaScript array index, counted separately because the walk hands back nodes,
       // not positions.
       int i = 0;

       // Add object for list of signatures
       xml.append("var " + jsParentObjName + " = new Object();");
       // Example: with jsParentObjName "sig", the output starts with "var sig = new Object();" and
       // "sig.signatures = new Array();", followed by one block per signature such as
       // "sig.signatures[0].digest = unescape(\"...\");".
       xml.append(PTUtility.Line_Separator);
       xml.append(jsParentObjName + ".signatures = new Array(); //" + TAG_E_SIGNATURES);
       xml.append(PTUtility.Line_Separator);
       // Resets the shared cursor. A document without an e_signatures element throws
       // ChangeException here. A container with no e_signature children skips the loop, so only
       // the two header lines are returned.
       Node node = GetFirstESignature();
       while (node != null)
       {
           // mNode is null when the signature has no message element; the attribute getters then
           // log and return null for each field.
           Node mNode = getESigMessage(node);

           // The index is turned into text once per signature and reused in every property path of
           // that block.
           String idx = Integer.toString(i);

           //ESignature object

           xml.append(jsParentObjName + "." + "signatures[" + idx + "] = new Object();");
           xml.append(" //" + TAG_E_SIGNATURE);
           xml.append(PTUtility.Line_Separator);

           //ESignature object attributes

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_DIGEST);
           xml.append(" = unescape(\"");
           // Each value goes through escape16 and is wrapped in unescape(), so the browser
           // restores it while quotes and line breaks cannot end the string literal early.
           xml.append(PTUtility.escape16(getESigAttribute(node, TAG_DIGEST)));
           xml.append("\");");
           xml.append(" //" + TAG_DIGEST);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_DIGEST_ALGORITHM);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getESigAttribute(node, TAG_DIGEST_ALGORITHM)));
           xml.append("\");");
           xml.append(" //" + TAG_DIGEST_ALGORITHM);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_VERSION);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getESigAttribute(node, TAG_VERSION)));
           xml.append("\");");
           xml.append(" //" + TAG_VERSION);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + " = new Object();");
           xml.append(" //" + TAG_MESSAGE);
           xml.append(PTUtility.Line_Separator);

           //Message object attributes

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_FULLNAME);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_FULLNAME)));
           xml.append("\");");
           xml.append(" //" + TAG_FULLNAME);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_USERNAME);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_USERNAME)));
           xml.append("\");");
           xml.append(" //" + TAG_USERNAME);
           xml.append(PTUtility.Line_Separator);

           // formatted datetime

           CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetShowDateFormat());

           // The stored date is raw epoch milliseconds, so it is shown in the system's display
           // date format, which is rebuilt on each pass through the loop.
           String strDateValue = getMessageAttribute(mNode, TAG_DATE);

           // Example: "0" becomes the epoch instant before formatting. A null or non-numeric value
           // throws NumberFormatException out of this method.
           Date dateValue = new Date(Long.parseLong(strDateValue));

           String dateDisplay = format.format(dateValue);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_DATE);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(dateDisplay));
           xml.append("\");");
           xml.append(" //" + TAG_DATE);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_PURPOSE);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_PURPOSE)));
           xml.append("\");");
           xml.append(" //" + TAG_PURPOSE);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_COMMENT);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.xmlEscape(getMessageAttribute(mNode, TAG_COMMENT)));
           xml.append("\");");
           xml.append(" //" + TAG_COMMENT);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_ATTRIBUTE);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_ATTRIBUTE)));
           xml.append("\");");
           xml.append(" //" + TAG_ATTRIBUTE);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_CVID);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_CVID)));
           xml.append("\");");
           xml.append(" //" + TAG_CVID);
           xml.append(PTUtility.Line_Separator);

           xml.append(jsParentObjName + ".signatures[" + idx + "]." + TAG_MESSAGE + "." + TAG_CREATE_TIME);
           xml.append(" = unescape(\"");
           xml.append(PTUtility.escape16(getMessageAttribute(mNode, TAG_CREATE_TIME)));
           xml.append("\");");
           xml.append(" //" + TAG_CREATE_TIME);
           xml.append(PTUtility.Line_Separator);

           // Past the last e_signature the cursor becomes null, which ends the loop.
           node = GetNextESignature();

           i++;
       }

       return xml.toString();
   }

   /**
    * Converts object to HTML representation
    *
    *@return
    */ 
   public String toHTML() throws Exception
   {
       StringBuilder xml = new StringBuilder("");

         // Uses the reports date format, not the display format used by toJavascript and
         // toOptions.
         CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetReportsFormat());

         // Builds one outer row per signature, each holding a bordered two-column table of labels
         // and values. The labels are localized resource strings inserted as they are, while every
         // value is HTML-encoded.
         xml.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
         for (Node node = GetFirstESignature(); node != null; node = GetNextESignature()) {
             Node mNode = getESigMessage(node);

             // formatted datetime

             String strDateValue = getMessageAttribute(mNode, TAG_DATE);
             // Parsed before any markup is appended for this signature, so a bad date throws
             // before a half-built row is added.
             java.util.Date dateValue = new Date(Long.parseLong(strDateValue));

             xml.append(" <TR>" + PTUtility.Line_Separator);

             xml.append("  <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             xml.append("   <TABLE CELLSPACING=0 CELLPADDING=5 BORDER=1>" + PTUtility.Line_Separator);


             // date
             xml.append("    <TR>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
             xml.append("      <B>" + PTUtility.getSystemData().getResourceString("java0084") + "</B>");

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             xml.append(format.format(dateValue) + PTUtility.Line_Separator);

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("    </TR>" + PTUtility.Line_Separator);


             // fullname
             xml.append("    <TR>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
             xml.append("      <B>" + PTUtility.getSystemData().getResourceString("java0085") + "</B>");

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             // Encoding in HTML mode keeps markup in a signer's name or purpose from becoming part
             // of the page.
             xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_FULLNAME), "HTML") + PTUtility.Line_Separator);

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("    </TR>" + PTUtility.Line_Separator);


             // username
             xml.append("    <TR>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
               xml.append("      <B>" + PTUtility.getSystemData().getResourceString("java0086") + "</B>");

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_USERNAME), "HTML") + PTUtility.Line_Separator);

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("    </TR>" + PTUtility.Line_Separator);


             // purpose
             xml.append("    <TR>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
             xml.append("      <B>" + PTUtility.getSystemData().getResourceString("java0087") + "</B>");

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_PURPOSE), "HTML") + PTUtility.Line_Separator);

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("    </TR>" + PTUtility.Line_Separator);


             // comment
             xml.append("    <TR>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
               xml.append("      <B>" + PTUtility.getSystemData().getResourceString("java0089") + "</B>");

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("     <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);

             // Wrapping the comment in PRE keeps its line breaks and spacing on the page.
             xml.append("      <PRE>");

             xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_COMMENT), "HTML"));

             xml.append("      </PRE>" + PTUtility.Line_Separator);

             xml.append("     </TD>" + PTUtility.Line_Separator);

             xml.append("    </TR>" + PTUtility.Line_Separator);

             xml.append("   </TABLE>" + PTUtility.Line_Separator);

             xml.append("  </TD>" + PTUtility.Line_Separator);

             xml.append(" </TR>" + PTUtility.Line_Separator);

         }

         // With no signatures, only the empty outer table is returned.
         xml.append("</TABLE>" + PTUtility.Line_Separator);

     return xml.toString();
   }

   /**
    * Converts object to RTF representation
    *
    * @return
    * @throws Exception
    */ 
   public String toRTF() throws Exception
   {
       // Rendering is delegated to the report builder, which is handed this manager itself.
       return ReportMgrRtf.ESignaturetoRTF(this);
   }

   /**
    * Converts object to CSV representation
    *
    * @return
    * @throws Exception
    */
   public String toCSV() throws Exception
   {
       StringBuilder xml = new StringBuilder("");

       // Each signature adds its date, full name, user name and purpose, each after a localized
       // label. The values are CSV-encoded; the labels are not.
       CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetReportsFormat());

       for (Node node = GetFirstESignature(); node != null; node = GetNextESignature())
       {
           // formatted datetime

           Node mNode = getESigMessage(node);

           String strDateValue = getMessageAttribute(mNode, TAG_DATE);

           // The same epoch-millisecond parse as the other renderers, so a missing date throws
           // NumberFormatException here too.
           java.util.Date dateValue = new Date(Long.parseLong(strDateValue));

           xml.append(PTUtility.getSystemData().getResourceString("java0084") + ": ");
           // The formatted date is CSV-encoded in the same way as the other values.
           xml.append(StringUtils.encodeString(format.format(dateValue), "CSV"));
           
           xml.append(" " + PTUtility.getSystemData().getResourceString("lbl00002") + " ");
           xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_FULLNAME), "CSV"));
           
           xml.append(" " + PTUtility.getSystemData().getResourceString("lbl00003") + " ");
           xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_USERNAME), "CSV")); 
           
           xml.append(" " + PTUtility.getSystemData().getResourceString("lbl00005") + " ");
           xml.append(StringUtils.encodeString(getMessageAttribute(mNode, TAG_PURPOSE), "CSV"));
       }

       return xml.toString();
   }

   /**
    * Converts object to XML representation (utilizing encoding of "UTF-8")
    *
    * @return
    * @throws Exception
    */ 
   public String toXML() throws Exception
   {
     String s;

     // Serializing with UTF-8 puts a declaration naming that encoding at the front; the lines
     // below cut it off so the result can sit inside another document.
     s = this.toString("UTF-8");

     // strip off the XML header from the e-signature 'stringified' version of the data.
     //
     int i = s.indexOf("<?");
     // Example: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e_signatures>...</e_signatures>" is
     // cut to "<e_signatures>...</e_signatures>". Output without "<?" is returned unchanged.
     int j = s.indexOf("?>");
     // Only the first "?>" counts, and j must be positive because a declaration cannot end at
     // index 0.
     if (i >= 0 && j > 0)
        s = s.substring(j + 2);

     return s;
   }

   /**
    * Converts object to TXT representation
    * @return
    * @throws Exception
    */ 
   public String toTXT() throws Exception
   {
       StringBuilder xml = new StringBuilder("");

         // Writes five label and value lines per signature in the reports date format. Values are
         // appended unencoded, so a null attribute prints as "null".
         CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetReportsFormat());

         for (Node node = GetFirstESignature(); node != null; node = GetNextESignature()) {
             Node mNode = getESigMessage(node);

             // formatted datetime

             String strDateValue = getMessageAttribute(mNode, TAG_DATE);
             java.util.Date dateValue = new Date(Long.parseLong(strDateValue));

             xml.append(PTUtility.getSystemData().getResourceString("java0084") + ": ");

             // Each value ends with the platform line separator, so every field lands on its own
             // line.
             xml.append(format.format(dateValue) + PTUtility.Line_Separator);

             xml.append(PTUtility.getSystemData().getResourceString("lbl00002") + " ");

             xml.append(getMessageAttribute(mNode, TAG_FULLNAME) + PTUtility.Line_Separator);

             xml.append(PTUtility.getSystemData().getResourceString("lbl00003") + " ");

             xml.append(getMessageAttribute(mNode, TAG_USERNAME) + PTUtility.Line_Separator);

             xml.append(PTUtility.getSystemData().getResourceString("lbl00005") + " ");

             xml.append(getMessageAttribute(mNode, TAG_PURPOSE) + PTUtility.Line_Separator);

               xml.append(PTUtility.getSystemData().getResourceString("lbl00006") + " ");

             xml.append(getMessageAttribute(mNode, TAG_COMMENT) + PTUtility.Line_Separator);
         }

     return xml.toString();
   }

   /**
    * Converts object to HTML select options representation
    *
    * @return
    * @throws Exception
    */  
   public String toOptions() throws Exception
   {
      StringBuilder xml = new StringBuilder("");

      Node node = GetFirstESignature();

      // Uses the display date format, like toJavascript, rather than the reports format of the
      // HTML, CSV and text output.
      CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetShowDateFormat());

      for (; node != null; node = GetNextESignature()) {
          Node mNode = getESigMessage(node);

          // formatted datetime

          String strDateValue = getMessageAttribute(mNode, TAG_DATE);
          java.util.Date dateValue = new Date(Long.parseLong(strDateValue));

          // Each signature becomes one OPTION with no value attribute. It reads user name, full
          // name in parentheses, date and purpose, with the names and purpose HTML-encoded.
          xml.append("<OPTION>");

          xml.append(PTUtility.getSystemData().getResourceString("java0090") + " " + StringUtils.encodeString(getMessageAttribute(mNode, TAG_USERNAME), "HTML"));
          xml.append(" (" + StringUtils.encodeString(getMessageAttribute(mNode, TAG_FULLNAME), "HTML") + ") ");
          xml.append(PTUtility.getSystemData().getResourceString("lbl00200") + " " + format.format( dateValue) + "; ");
          xml.append(PTUtility.getSystemData().getResourceString("lbl00005") + " " + StringUtils.encodeString(getMessageAttribute(mNode, TAG_PURPOSE), "HTML") );

          xml.append("</OPTION>");
      }

     return xml.toString();
   }

   /**
    * Utilizes XML encoding of "US-ASCII".
    */
   @Override
   public String toString()
   {
      // Serializes the whole document with a header declaring SIGNATURE_ENCODING.
      return toString(SIGNATURE_ENCODING);
   }

   /**
    * Verify all digital signatures in object
    *
    * @return whether verification was successful
    * @throws SignatureException
    */
   public boolean verifySignatures() throws SignatureException
   {
      // Validate all direct descendent e_signatures
      Node node;
      // Cursor failures are wrapped in SignatureException, so callers only have to handle one
      // exception type.
      try {
         node = GetFirstESignature();
      } catch (Exception ex) {
         throw new SignatureException(ex);
      }
      
      // A document with no e_signature element is reported as unverified rather than as trivially
      // valid.
      if (node == null)
         return false;      
      
      while (node != null) {
         // Stops at the first mismatch and leaves the cursor on that node. A missing digest or
         // algorithm throws instead of returning false.
         if (!verifySignature(node)) {
            return false;
         }
         try {
            node = GetNextESignature();
         } catch (Exception ex) {
            throw new SignatureException(ex);
         }
      }
      // Reached only when at least one signature was found and every one of them matched.
      return true;
   }

   /**
    * Verify one digital signature
    *
    * @param node to verify
    * @return whether verification was successful
    * @throws SignatureException
    */
   public boolean verifySignature(Node node) throws SignatureException
   {
      // Accepts any e_signature node, so it also works on the node returned by GetLastESignature.
      Node mNode = getESigMessage(node);

      String alg = getESigAttribute(node, TAG_DIGEST_ALGORITHM);
      String signatureToVerify = getESigAttribute(node, TAG_DIGEST);
      // An unsigned entry raises a localized error instead of returning false, so callers can tell
      // a missing digest apart from a mismatched one.
      if (signatureToVerify == null || signatureToVerify.length() == 0)
         throw new SignatureException(PTUtility.getSystemData().getResourceString("java0103"));
      if (alg == null || alg.length() == 0)
        throw new SignatureException(PTUtility.getSystemData().getResourceString("java0104"));
      try {
          // The message node is serialized again and digested with the stored algorithm. Any
          // change to a message attribute after signing alters the result, so the comparison
          // returns false.
          String calculatedDigest = toString(mNode);
          // If the calculated digest is the same as the digest in the signature, then the signature is valid
         return signatureToVerify.equals(computeDigest(calculatedDigest, alg));
      } catch (NoSuchAlgorithmException ex) {
          // An algorithm name the JDK does not recognize becomes a SignatureException.
          throw new SignatureException(ex);
      }
   }

   /**
    * Generate a digital signature for an object
    * @param passWord
    * @param stObjectId
    * @throws com.torlavex.cs.XmlException
    * @throws LoginException
    * @throws javax.naming.NamingException
    * @throws com.torlavex.cs.ChangeException
    * @throws java.security.NoSuchAlgorithmException
    */ 
   public void generateESignature(String passWord, String stObjectId)
            throws XmlException, LoginException, NamingException, ChangeException, NoSuchAlgorithmException

   {
      // There should be only one "e_signature" node. It goes under the "e_signatures" node
      Node node = GetFirstESignature();

      // The steps run in a fixed order: check the required fields, authenticate, fill in the names
      // and times, default the algorithm and version, refuse a preset digest, and only then
      // compute the digest, which must cover the final message values.
      Node mNode = getESigMessage(node);

      // Validate message attributes
      String[] ats = {TAG_USERNAME, TAG_PURPOSE, TAG_ATTRIBUTE, TAG_CVID};
      String val;

      // Username, purpose, attribute and cvid must each be present and non-empty, and the error
      // names the first one missing. Fullname is not checked because it is overwritten below.
      for (int j = 0; j < ats.length; j++) {
         val = getMessageAttribute(mNode, ats[j]);
         if (val == null || val.length() == 0) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0091", ats[j]));
         }
      }

      String strUsername = getMessageAttribute(mNode, TAG_USERNAME);
      try {

         // Fetched on every call; it is used both to recognize the local admin id and to
         // authenticate that user.
         LocalAdminService las = ServiceLocator.getLocalAdminService();

         // The following variables are different for the local admin or an LDAP authenticated user:
         String un = null; //authenticated username (for local admin), SCM username (for LDAP)
         String dn = null; //user id (for local admin), full name (for LDAP)

         // Only the local admin id takes the local path; any other name is authenticated through
         // the LDAP cache.
         if (strUsername.equals(las.getLocalAdminUserId()))
         {
             // The authenticate result becomes the stored user name, and the admin id typed by the
             // signer becomes the full name.
             un = las.authenticate(passWord);
             dn = strUsername;
         }
         else
         {
            // This is an LDAP user
             TDSUser u = LdapCacheService.authenticateUser(strUsername, passWord);
             // The full name is the given name and surname joined by one space, so givenName "A"
             // and sn "B" give "A B".
             dn = u.getAttrIdVal("givenName") + " " + u.getAttrIdVal("sn");
             // The stored user name comes from the directory attribute, so it can differ from the
             // name the signer typed.
             un = u.getAttrIdVal("tdsSYNERGYUserName");
         }
         // The authenticated values replace what the caller supplied, so the signed message names
         // the user who passed the password check.
         if (!SetAttributeNodeValue(getMessageAttributeNode(mNode, TAG_FULLNAME), dn)) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("failedToSetXNameErr", TAG_FULLNAME));
         }
         if (!SetAttributeNodeValue(getMessageAttributeNode(mNode, TAG_USERNAME), un)) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("failedToSetXNameErr", TAG_USERNAME));
         }
      }
      catch (LoginException lex) {
        // Each recognized cause is mapped to its own localized message, and the rethrown
        // LoginException keeps the original exception as its cause.
        Throwable cause = lex.getCause();
        String message = null;
        // When there is no cause, the original message is passed on unchanged.
        if (cause == null)
        {
            log.info("Authentication failed for user '" + strUsername + "'.");
            message = lex.getMessage();
        }
        else if(cause instanceof TDSPasswordExpiredException) {
            log.info("User's password is expired");
            message = PTUtility.getSystemData().getResourceString("createESignaturePasswdExpird");
        } else if(cause instanceof TDSPasswordResetException) {
            log.info("User's password is reset");
            message = PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage");
        } else if((cause instanceof TDSNoSuchObjectException) || ((cause instanceof InvalidSearchFilterException)) || (cause instanceof InvalidNameException) || (cause instanceof TDSInvalidCredentialsException)) {
            log.info("Authentication failed for user '" + strUsername + "'.");
            message = PTUtility.getSystemData().getResourceString("authenticationFailed");
        } else if(cause instanceof TDSInactiveUserException) {
            log.info("User is disabled");
            message = PTUtility.getSystemData().getResourceString("tdsUserDisabled");
        } else if(cause instanceof TDSPasswordLockOutException) {
            log.info("User's password is locked");
            message = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
        } else {
                // Unrecognized causes are logged at error level and get a generic message that
                // names the user.
                log.error("User authentication is failed");
            message = PTUtility.getSystemData().getResourceString("java0092", strUsername);
        }
        throw new LoginException(message, lex);
      }

      // The cvid and the caller's object id together select the object whose create_time is copied
      // into the message, which ties the signature to that value.
      String cvisibleObjectId = getMessageAttribute(mNode, TAG_CVID);
      ChangeApi cApi = new ChangeApi(ptError);
      String objctCreateTime = cApi.ccmGetCVAttributeValue(stObjectId, cvisibleObjectId, "create_time", null);
      // ChangeApi reports through the shared ptError instead of throwing, so its fatal state has
      // to be checked here.
      if (ptError.isFatalError())
      {
        throw new ChangeException(ptError.getMessage());
      }
      if (!SetAttributeNodeValue(getMessageAttributeNode(mNode, TAG_CREATE_TIME), objctCreateTime)) {
         throw new XmlException(PTUtility.getSystemData().getResourceString("java0093"));
      }
      // The signing time is the server clock in epoch milliseconds, the form that every renderer
      // parses back with Long.parseLong.
      if (!SetAttributeNodeValue(getMessageAttributeNode(mNode, TAG_DATE), Long.toString((new java.util.Date()).getTime()))) {
         throw new XmlException(PTUtility.getSystemData().getResourceString("java0094"));

      }

      // Use the default digest algorithm if one was not supplied
      String alg = getESigAttribute(node, TAG_DIGEST_ALGORITHM);
      // The defaults are written into the e_signature node, so verifySignature later reads the
      // same algorithm that produced the digest.
      if (alg == null || alg.length() == 0) {
         alg = DFLT_DIGEST_ALG;
         if (!SetAttributeNodeValue(getESigAttributeNode(node, TAG_DIGEST_ALGORITHM), alg)) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0095"));
         }
      }
      // Use the default version if one was not supplied
      String version = getESigAttribute(node, TAG_VERSION);
      // The version is stored only as a label; nothing in this class reads it back to change how
      // the digest is made.
      if (version == null || version.length() == 0) {
         version = DFLT_VERSION;
         if (!SetAttributeNodeValue(getESigAttributeNode(node, TAG_VERSION), version)) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0096"));
         }
      }
      // Don't allow caller to choose signature. It must be calculated
      String signature = getESigAttribute(node, TAG_DIGEST);
      // A caller-supplied digest is refused and logged, so the stored value can only come from
      // computeDigest below.
      if (signature != null && signature.length() > 0)
      {
          log.info("Security warning: Digital signature has a value");
          throw new ChangeException(PTUtility.getSystemData().getResourceString("java0097"));
      }
      // Format the message as XML and calculate the digest
      String calculatedDigest = toString(mNode);
      // Computed last so that it covers the final fullname, username, create_time and date values.
      String digest = computeDigest(calculatedDigest, alg);

      if (!SetAttributeNodeValue(getESigAttributeNode(node, TAG_DIGEST), digest)) {
         throw new XmlException(PTUtility.getSystemData().getResourceString("java0098"));
      }
   }

   /**
    * Returns null and logs when given no node, so a missing signature or message flows through as
    * null values rather than exceptions.
    */
   public String getESigAttribute (Node node, String attName)
   {
      if (node == null)
      {
          log.info("CRCHG0617E Signature is invalid");          
          return null;
      }

      // Reads the named attribute scoped to the e_signature element.
      return getNodeAttribute(node, attName, TAG_E_SIGNATURE);
   }

   /**
    * Returns the attribute node itself so callers can overwrite its value; null on a missing node
    * or attribute, after logging.
    */
   public Node getESigAttributeNode (Node node, String attName)
   {
      if (node == null)
      {
          log.info("CRCHG0617E Signature is invalid");
          return null;
      }

      // The search starts from the node's first child and is bounded by the e_signature name.
      Node attNode = GetFirstObjectNodeByName(node.getFirstChild(), attName, TAG_E_SIGNATURE);
      if (attNode == null)
      {
          log.info("CRCHG0618E " + attName + " is invalid in " + TAG_E_SIGNATURE);
          return null;
      }
      
      return attNode;
   }

   /**
    * Same null handling as getESigAttribute, but for attributes of the message element.
    */
   public String getMessageAttribute (Node mNode, String attName)
   {
      if (mNode == null)
      {
          log.info("CRCHG0619E Message is invalid.");
          return null;
      }

      return getNodeAttribute(mNode, attName, TAG_MESSAGE);
   }

   /**
    * Node-returning form used by generateESignature to write message values in place.
    */
   public Node getMessageAttributeNode (Node mNode, String attName)
   {
      if (mNode == null)
      {
          log.info("CRCHG0619E Message is invalid.");
          return null;
      }
      
      Node attNode = GetFirstObjectNodeByName(mNode.getFirstChild(), attName, TAG_MESSAGE);
      if (attNode == null)
      {
          log.info("CRCHG0618E " + attName + " is invalid in " + TAG_E_SIGNATURE);
          return null;
      }
      
      return attNode;
   }

   /**
    * Returns the message element under a signature, or null with a log entry when the signature or
    * its message is missing.
    */
   public Node getESigMessage (Node node)
   {
      if (node == null)
      {
          log.info("CRCHG0617E Signature is invalid");
          return null;
      }
      
      // When several message elements are present, only the first is used.
      Node mNode = GetFirstObjectNodeByName(node.getFirstChild(), TAG_MESSAGE, TAG_E_SIGNATURE);

      if (mNode == null)
      {
          log.info("CRCHG0619E Message is invalid.");
          return null;
      }
      
      return mNode;
   }

   /**
    * Restarts the walk. Unlike the helpers above, it throws when the e_signatures container is
    * absent instead of returning null.
    */
   public Node GetFirstESignature() throws ChangeException
   {
      Node parent = GetFirstObjectNodeByName(getDocument().getFirstChild(), TAG_E_SIGNATURES, "SKIP");

      if (parent == null)
      {
          log.info(TAG_E_SIGNATURES + " is invalid");
          throw new ChangeException (PTUtility.getSystemData().getResourceString("java0102", TAG_E_SIGNATURES));
      }

      // Assigning the cursor here restarts any walk in progress; the result is null when the
      // container has no e_signature children.
      Traversal = GetFirstObjectNodeByName(parent.getFirstChild(), TAG_E_SIGNATURE, TAG_E_SIGNATURES);

      return Traversal;
   }

   /**
    * Returns the last e_signature and leaves the cursor on it, so GetNextESignature can still be
    * called afterwards.
    */
   public Node GetLastESignature() throws Exception
   {
      Node last;

      try {
         last = GetFirstESignature();
         // The previous node is remembered on each pass, and the loop ends when the cursor becomes
         // null.
         while (Traversal != null) {
            last = Traversal;
            GetNextESignature();
         }
         // Puts the cursor back on the last node. With no signatures, last is null and null is
         // returned.
         Traversal = last;
      } catch (Exception ex) {
         // Any failure, including a missing container, is replaced by a generic Exception that
         // does not keep the original cause.
         throw new Exception("ESignature: GetLastESignature: Failed to access signature data");
      }
      return Traversal;
   }

   /**
    * Advances the shared cursor to the next e_signature sibling and returns it, or null past the
    * end.
    */
   public Node GetNextESignature() throws Exception
   {
      try {
         // Calling this before GetFirstESignature, or again after a walk has returned null, fails
         // here.
         if (Traversal == null)
         {
            log.info("Must call GetFirstESignature() first");
            throw new Exception("Must call GetFirstESignature() first");
         }
         Traversal = GetNextObjectNodeByName(Traversal, TAG_E_SIGNATURE);
      } catch (Exception ex) {
         // The message is generic, so a missing cursor and a lookup error look the same to the
         // caller.
         throw new Exception("ESignature: GetNextESignature: Failed to access signature data");
      }
      return Traversal;
   }

   ////

   private String computeDigest(String contentToDigest, String digestAlgorithm)
           throws NoSuchAlgorithmException
   {
      // The key is used only by saltShaker. Generation and verification share this routine, so
      // changing the key, the salt method or the update order changes every digest and makes
      // stored signatures fail verification.
      final byte[] key =
      {
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00,
         0x00, 0x00, 0x00, 0x00
      };

      // The default "SHA2" is SHA-256, under the JDK's name for it
      MessageDigest md = MessageDigest.getInstance("SHA2".equals(digestAlgorithm) ? "SHA-256" : digestAlgorithm);
      try
      {
         // The salt is fed in before the message bytes, and that order is part of the result.
         md.update(saltShaker(key));
         // The message text is hashed as UTF-8 whatever encoding the document declares.
         md.update(contentToDigest.getBytes("UTF-8"));

         // Return the base64 of the digest
         return new String(Base64.encodeBytes(md.digest()));
      }
      // Should never see this exception
      catch (UnsupportedEncodingException useex)
      {
         throw new RuntimeException(useex.getMessage());
      }
   }

   /**
    * Derives a repeatable salt from the key, so the same key always yields the same salt bytes.
    */
   private byte[] saltShaker(byte[] key)
   {
      // Use pseudo-random to yield a consistent salt value.
      // Create salt values by changing the seed.
      Random rand = new Random(key[0] * key[key.length - 1]);

      // Random with a fixed seed, here the product of the key's first and last signed bytes,
      // always produces the same byte sequence, so only those two bytes shape the seed; the salt
      // is as long as the key.
      byte[] salt = new byte[key.length];
      rand.nextBytes(salt);

      // Each salt byte is XORed with the key byte at the same position, so every key byte affects
      // the final salt.
      for (int ii = 0; ii < salt.length; ii++)
         salt[ii] ^= key[ii];

      return salt;
   }
}
