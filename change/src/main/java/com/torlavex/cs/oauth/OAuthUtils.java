/*
 * Loads and saves a set of OAuth consumer records as an XML file through JAXB, with an
 * oauth-consumers root and one oauth-consumer element per record. Reading returns a map keyed by
 * consumer key, which is empty when the file is missing or cannot be parsed. Writing replaces the
 * file's content and then applies SecureFile to its path.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.SecureFile;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthUtils.java,7:java:W#1 %")
public class OAuthUtils
{
   private static final Logger log = Logger.getLogger(OAuthUtils.class);

   @XmlRootElement(name = "oauth-consumers")
   private static class OAuthConsumerCollection
   {
      private Collection<OAuthConsumerWrapper> consumers;

      @SuppressWarnings("unused")
      // JAXB use only
      private OAuthConsumerCollection()
      {
         consumers = Generic.arrayList();
      }

      private OAuthConsumerCollection(Collection<OAuthConsumerWrapper> consumers)
      {
         this.consumers = consumers;
      }

      /**
       * Each record is written and read as its own oauth-consumer element.
       */
      @XmlElement(name = "oauth-consumer")
      public Collection<OAuthConsumerWrapper> getConsumers()
      {
         return consumers;
      }

      public void setConsumers(Collection<OAuthConsumerWrapper> consumers)
      {
         this.consumers = consumers;
      }
   }

   private final File xmlFile;

   OAuthUtils(File xmlFile)
   {
      this.xmlFile = xmlFile;
   }

   /**
    * A new context is built on every call, covering both the wrapper and the collection class.
    */
   private static JAXBContext jaxb() throws JAXBException
   {
      return JAXBContext.newInstance(OAuthConsumerWrapper.class, OAuthConsumerCollection.class);
   }

   public Map<String, OAuthConsumerWrapper> readConsumers()
   {
      if (!xmlFile.exists())
      {
         return Generic.hashMap();
      }
      try
      {
         Unmarshaller unmarshaller = jaxb().createUnmarshaller();
         OAuthConsumerCollection col = (OAuthConsumerCollection) unmarshaller.unmarshal(xmlFile);
         Collection<OAuthConsumerWrapper> ws = col.getConsumers();
         // Later records with a repeated key replace earlier ones; two records with key "k" leave
         // only the second in the map.
         Map<String, OAuthConsumerWrapper> m = Generic.hashMap(ws.size());
         for (OAuthConsumerWrapper w : ws)
         {
            m.put(w.getConsumerKey(), w);
         }
         return m;
      }
      catch (JAXBException e)
      {
         // Only the message is logged, and the caller gets an empty map, exactly as when the file
         // is missing.
         log.error("Could not parse OAuth consumers file. " + e.getMessage());
         return Generic.hashMap();
      }
   }

   public void writeConsumers(Collection<OAuthConsumerWrapper> wrappers) throws IOException
   {
      try
      {
         Marshaller marshaller = jaxb().createMarshaller();
         // Indented output, the same as Marshaller.JAXB_FORMATTED_OUTPUT.
         marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
         marshaller.marshal(new OAuthConsumerCollection(wrappers), xmlFile);
         // Applied only after marshal has finished writing the file.
         SecureFile.secure(xmlFile.getAbsolutePath()); // file permissions
      }
      catch (JAXBException e)
      {
         // JAXB errors are rethrown as IOException, keeping the cause, to fit this method's
         // declared exception.
         throw new IOException(e.getMessage(), e);
      }
   }
}
