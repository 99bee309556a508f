/*
 * Serializes a list of ACL rules into an XML document rooted at an acl element and writes it to a
 * wrapped output stream in US-ASCII. write builds a DOM document and converts each rule through
 * createRuleElement and its helpers, which add the match, permission, mode and groups children. It
 * then appends a trailing defaultRule element and passes the tree to writeDocument, which runs a
 * JAXP identity transform. A rule that fails validation raises MalformedRuleException and is left
 * out instead of stopping the write; the caller learns of this only through the returned flag.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to write ACLs to an output stream.
 */
public class AclWriter
{
   public static final String SCCS_ID = "@(#) %full_filespec: AclWriter.java,8:java:W#1 %";

   static final Logger log = Logger.getLogger(AclWriter.class);
   /**
    * Wrapped stream; nothing in this class closes it, so the caller keeps ownership of it.
    */
   private final OutputStream out;
   /**
    * Fixed to US-ASCII in the constructor and used both for the writer's byte encoding and for the
    * encoding named in the XML header, so the two agree.
    */
   private final Charset charset;

   public AclWriter(OutputStream out)
   {
      this.out = out;
      charset = Charset.forName("US-ASCII");
   }

   /**
    * Writes the rules to the output stream
    * @param rules the rules to write
    * @param defaultGranting whether the default rule grants access
    * @return true, if one or more of the rules could not be written to the output.
    * @throws java.io.IOException if the underlying, wrapped output stream throws exceptions
    */
   public boolean write(List/*<Rule>*/ rules, boolean defaultGranting)
      throws IOException
   {
      Document doc = newDocument();
      Element aclElement = doc.createElement("acl");
      boolean brokenRule = false;

      // Rules are converted in list order. Each rule element is built completely before it is
      // appended, so a MalformedRuleException thrown partway through leaves no partial rule inside
      // acl.
      for( Iterator/*<Rule>*/ it = rules.iterator(); it.hasNext(); )
      {
         Rule rule = (Rule) it.next();

         try
         {
            Element ruleElement = createRuleElement(doc, rule, getStrings());
            aclElement.appendChild(ruleElement);
         }
         catch( MalformedRuleException e )
         {
            // malformed rules are skipped, not written
            brokenRule = true;
         }
      }

      // The defaultRule element is appended after the loop, so it is always the last child of acl,
      // whatever happened to the rules.
      aclElement.appendChild(createDefaultRuleElement(doc, defaultGranting));

      doc.appendChild(aclElement);

      // The document is written even when some rules were dropped; with an empty rule list it
      // holds only the defaultRule.
      writeDocument(doc);

      return brokenRule;
   }

   /**
    * Uses the same grant/deny text as the per-rule mode element, so a reader can treat both alike.
    */
   private static Element createDefaultRuleElement(Document doc, boolean defaultGranting)
   {
      Element defaultRuleElement =
         doc.createElement("defaultRule");
      String modeStr = defaultGranting ? "grant" : "deny";
      defaultRuleElement.appendChild(doc.createTextNode(modeStr));
      return defaultRuleElement;
   }

   /**
    * Writes the document to the wrapped output stream using this
    * class's character set.
    *
    * @param doc the document to save
    * @throws IOException if any transforming error occurs
    */
   private void writeDocument(Document doc)
      throws IOException
   {
      try
      {
         TransformerFactory transFactory = TransformerFactory.newInstance();
         try
         {
            // indent-number is a processor-specific attribute. A factory that rejects it throws
            // IllegalArgumentException, which is only logged, and output continues without pretty
            // printing.
            transFactory.setAttribute("indent-number", 4);
         }
         catch (IllegalArgumentException ex) {
            log.debug("No XML pretty printing", ex);
         }

         Transformer trans = transFactory.newTransformer();
         try {
            // A rejected property is likewise only logged. The bytes are still encoded with
            // charset through the OutputStreamWriter below.
            trans.setOutputProperty(OutputKeys.ENCODING, charset.displayName());
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
         }
         catch (IllegalArgumentException ex) {
            log.debug(ex.getMessage(), ex);
         }

         // Characters pass through a writer built on charset, so the bytes match the encoding
         // declared in the header.
         StreamResult result = new StreamResult(
            new OutputStreamWriter(out, charset));
         trans.transform(new DOMSource(doc), result);
      }
      catch (TransformerException e)
      {
         // A null message becomes empty so the resource lookup always receives a string. The
         // original exception is attached as the cause, so callers only have to handle
         // IOException.
         String message = e.getMessage() == null ? "" : e.getMessage();
         message = getStrings().getResourceString("aclSaveFailed",
                                                          message);
         IOException n = new IOException(message);
         n.initCause(e);
         throw n;
      }
   }

   /**
    * Creates a new rule element, as subelement of doc. This element is not
    * appended to the document.
    *
    * @param doc the owning document
    * @param rule the rule to convert
    * @param strings provider for error messages
    * @return a new element
    * @throws DOMException
    * @throws com.torlavex.cs.acl.MalformedRuleException if the rule has no groups or an empty attribute value
    */
   private static Element createRuleElement(Document doc,
                                            Rule rule,
                                            StringProvider strings)
      throws DOMException, MalformedRuleException
   {
      // Children are added in a fixed order: match element, permission, mode, then groups. Groups
      // are validated last, so a rule with no groups throws only after the other children have
      // been built.
      Element ruleElem = doc.createElement("rule");

      if (rule.appliesToAll())
      {
         ruleElem.appendChild(createAllElement(doc));
      }
      else
      {
         // A rule that does not apply to all is described by its attributes; an empty attribute
         // list yields an empty attributes element, not an error.
         ruleElem.appendChild(createAttributesElement(doc, rule, strings));
      }

      ruleElem.appendChild(createPermissionElement(doc, rule));
      ruleElem.appendChild(createModeElement(doc, rule));

      ruleElem.appendChild(createGroupsElement(doc, rule, strings));

      return ruleElem;
   }

   private static Element createModeElement(Document doc, Rule rule)
   {
      Element modeElem = doc.createElement("mode");
      String modeStr = rule.isGranting() ? "grant" : "deny";
      modeElem.appendChild(doc.createTextNode(modeStr));
      return modeElem;
   }

   private static Element createPermissionElement(Document doc, Rule rule)
   {
      Element permElem = doc.createElement("permission");
      String perm;

      // Example: readable true and writable false gives read; both true gives readwrite. When
      // neither flag is set, the rule is logged and written as readwrite, so this case never makes
      // the rule malformed.
      if( rule.readable() && !rule.writable() )
      {
         perm = "read";
      }
      else if( !rule.readable() && rule.writable() )
      {
         perm = "write";
      }
      else if( rule.readable() && rule.writable() )
      {
         perm = "readwrite";
      }
      else
      {
         log.info("Invalid ACL permission; neither read nor write. Defaulting to read/write.");
         perm = "readwrite";
      }

      permElem.appendChild(doc.createTextNode(perm));
      return permElem;
   }

   private static Element createGroupsElement(Document doc,
                                              Rule rule,
                                              StringProvider strings)
      throws MalformedRuleException
   {
      Element groupsElem = doc.createElement("groups");

      List/*<String>*/ groups = rule.getGroups();

      // An empty group list makes the whole rule malformed; write catches this and skips the rule.
      if (groups.isEmpty())
      {
         throw new MalformedRuleException(strings.getResourceString("malformedAclrule"));
      }

      for (Iterator/*<String>*/ itGroups = groups.iterator(); itGroups.hasNext();)
      {
         String group = (String) itGroups.next();
         Element groupElem = doc.createElement("group");
         groupElem.appendChild(doc.createTextNode(group));
         groupsElem.appendChild(groupElem);
      }

      return groupsElem;
   }

   private static Element createAllElement(Document doc)
   {
      return doc.createElement("matchAll");
   }

   private static Element createAttributesElement(Document doc,
                                                  Rule rule,
                                                  StringProvider strings)
      throws MalformedRuleException
   {
      Element attrsElem = doc.createElement("attributes");

      List/*<Attribute>*/ attributes = rule.getAttributes();

      for (Iterator/*<Attribute>*/ it = attributes.iterator(); it.hasNext();)
      {
         Attribute attribute = (Attribute) it.next();

         // Emptiness is checked on the trimmed value, so a value of only spaces is rejected. A
         // value that passes is written as getValue returns it, surrounding whitespace included.
         String value = attribute.getValue().trim();

         if (value.length() == 0)
         {
            throw new MalformedRuleException(strings.getResourceString("malformedAclrule"));
         }

         Element attr = doc.createElement("attribute");
         Element nameElem = doc.createElement("name");
         nameElem.appendChild(doc.createTextNode(attribute.getName()));
         Element valueElem = doc.createElement("value");
         valueElem.appendChild(doc.createTextNode(attribute.getValue()));

         attr.appendChild(nameElem);
         attr.appendChild(valueElem);
         attrsElem.appendChild(attr);
      }

      return attrsElem;
   }


   /**
    * Being protected and non-static, it can be overridden to supply message strings; the static
    * helpers receive its result as a parameter.
    */
   protected StringProvider getStrings()
   {
      return PTUtility.getSystemData();
   }

   /**
    * A ParserConfigurationException is rethrown as an IOException carrying only its message, so
    * write declares a single checked exception type.
    */
   private static Document newDocument() throws IOException
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         return builder.newDocument();

      }
      catch (ParserConfigurationException e)
      {
         throw new IOException(e.getMessage());
      }
   }
}
