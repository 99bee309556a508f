/*
 * Keeps the current preview template, which lists the attribute names a preview shows, in sync
 * with cr_preview_template.xml in the wsconfig directory. It also builds previews from that
 * template. The template is replaced as a whole object in a volatile field. reload and
 * savePreviewTemplate serialize on lock, while readers take no lock and read the field once.
 * getPreview collects every attribute name the template needs and fetches them in one
 * getAttributes call, then turns each name into a label/value pair.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.servlet.XmlBuilder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Version("%full_filespec: UiPreviewService.java,5:java:W#1 %")
public class UiPreviewService {
  private static final String CR_PREVIEW_TEMPLATE_TAG = "cr-preview-template";
  private static final String UTF_8 = "UTF-8";
  private static final String SYNOPSIS_TAG = "synopsis";
  private static final String TOP_TAG = "top";
  private static final String ATTRIBUTE_TAG = "attribute";
  private static final String CUSTOM_ATTRIBUTES_TAG = "custom-attributes";
  private static final String ROW_TAG = "row";
  private static final String DESCRIPTION_TAG = "description";
  final private static Logger log = Logger.getLogger(UiPreviewService.class);

  private final Object lock = new Object();
  /**
   * Starts as the built-in default, so previews work even when the file is missing or never loads.
   */
  private volatile UiPreviewTemplate previewTemplate = defaultForm();
  private final File xmlFile;

  private static UiPreviewTemplate defaultForm() {
    List<String> topright = Arrays.asList("release", "crstatus");
    List<List<String>> customAttributes = Collections.emptyList();
    return new UiPreviewTemplate(topright, "problem_synopsis",
        customAttributes, "problem_description");
  }

  public UiPreviewService(File xmlFile) {
    this.xmlFile = xmlFile;
  }

  public static UiPreviewService load() {
    UiPreviewService result = new UiPreviewService(new File(
        PTUtility.getWsconfigDir(), "cr_preview_template.xml"));
    // The file is read at construction, so the first request sees the configured template when one
    // exists.
    result.reload();
    return result;
  }

  public void reload() {
    synchronized (lock) {
      // A missing file leaves the current template in place, which is the default on first load.
      if (!xmlFile.exists())
        return;
      try {
        Document doc = XmlMgrBase.loadDocument(xmlFile);
        String description = XmlMgrBase.getElementByTagName(doc,
            DESCRIPTION_TAG).getTextContent();
        String synopsis = XmlMgrBase.getElementByTagName(doc, SYNOPSIS_TAG)
            .getTextContent();
        NodeList topElements = XmlMgrBase
            .getElementByTagName(doc, TOP_TAG)
            .getElementsByTagName(ATTRIBUTE_TAG);
        // Only the first two attribute elements under top are read; any further ones are ignored.
        String top1 = XmlMgrBase.getElementValue(topElements.item(0), true);
        String top2 = XmlMgrBase.getElementValue(topElements.item(1), true);
        List<List<String>> customAttributes = Generic.arrayList();
        NodeList rows = XmlMgrBase.getElementByTagName(doc,
            CUSTOM_ATTRIBUTES_TAG).getElementsByTagName(ROW_TAG);

        // Each row is read the same way: its first two attribute elements become the row, even if
        // it has more.
        for (int i = 0; i < rows.getLength(); i++) {
          Element row = (Element) rows.item(i);
          List<String> attributes = Generic.arrayList();
          customAttributes.add(attributes);
          NodeList twoAttributes = row.getElementsByTagName(ATTRIBUTE_TAG);
          String attr1 = XmlMgrBase
              .getElementValue(twoAttributes.item(0), true);
          String attr2 = XmlMgrBase
              .getElementValue(twoAttributes.item(1), true);
          attributes.add(attr1);
          attributes.add(attr2);
        }

        List<String> topRight = Arrays.asList(top1, top2);
        // The new template is complete before it is assigned, so a concurrent reader sees either
        // the old template or the new one, never a mix.
        previewTemplate = new UiPreviewTemplate(topRight, synopsis,
            customAttributes, description);
      } catch (Exception e) {
        log.error("Failed to load CR preview template. "
            + "Default preview template will be used. " + e.getMessage());
      }
    }
  }

  public void savePreviewTemplate(UiPreviewTemplate ctemplate) {
    // The XML is built outside the lock; only the file write and the template swap are serialized.
    XmlBuilder xb = buildXml(ctemplate);
    synchronized (lock) {
      try {
        OutputStreamWriter out = new OutputStreamWriter(
            new FileOutputStream(xmlFile), UTF_8);
        try {
          xb.write(out);
        } finally {
          IOUtils.closeQuietly(out);
        }
        // The in-memory template is replaced only after the write succeeds. A write failure keeps
        // the old template and is rethrown wrapped in ChangeRuntimeException.
        this.previewTemplate = ctemplate;
      } catch (Exception e) {
        throw new ChangeRuntimeException(e);
      }
    }
  }

  /**
   * Elements are written in the order reload reads them back: top attributes, synopsis,
   * custom-attribute rows, then description.
   */
  private XmlBuilder buildXml(UiPreviewTemplate ctemplate) {
    XmlBuilder result = new XmlBuilder();
    result.addXmlHeader();
    result.beginElement(CR_PREVIEW_TEMPLATE_TAG);
    result.beginElement(TOP_TAG);
    for (String attr : ctemplate.getTopRight())
      result.simpleElement(ATTRIBUTE_TAG, attr);
    result.endElement();
    result.simpleElement(SYNOPSIS_TAG, ctemplate.getSynopsis());
    result.beginElement(CUSTOM_ATTRIBUTES_TAG);
    for (List<String> row : ctemplate.getCustomAttributes()) {
      result.beginElement(ROW_TAG);
      for (String attr : row)
        result.simpleElement(ATTRIBUTE_TAG, attr);
      result.endElement();
    }
    result.endElement();
    result.simpleElement(DESCRIPTION_TAG, ctemplate.getDescription());
    result.endElement();
    return result;
  }

  public UiPreviewTemplate getPreviewTemplate() {
    return previewTemplate;
  }

  public UiPreview getPreview(UserInfo user, String problemNumber,
      CrProcess process, UiPreview.Style previewStyle)
          throws ServletException, IOException, RestException {
    // The volatile field is read once, so every part of this preview comes from the same template
    // even if a reload swaps it meanwhile.
    UiPreviewTemplate template = this.previewTemplate;
    List<String> requestedAttributes = Generic.arrayList();
    List<String> topRight = template.getTopRight();
    // UiPreviewTemplate guarantees exactly two top-right entries, but either one may be null.
    String t1 = topRight.get(0);
    String t2 = topRight.get(1);
    if (t1 != null)
      requestedAttributes.add(t1);
    if (t2 != null)
      requestedAttributes.add(t2);
    if (template.getSynopsis() != null)
      requestedAttributes.add(template.getSynopsis());
    // The description is requested only for LARGE previews, which keeps small hover previews
    // lighter.
    if (previewStyle == UiPreview.Style.LARGE
        && template.getDescription() != null)
      requestedAttributes.add(template.getDescription());

    for (List<String> row : template.getCustomAttributes()) {
      for (String attr : row)
        if (attr != null)
          requestedAttributes.add(attr);
    }
    FormData extractedAttributes = ServiceLocator.commonApi().getAttributes(
        user, problemNumber, requestedAttributes, process);
    // attr returns null for a name that is empty or absent from the fetched data, so top1, top2,
    // synopsis and description may be null.
    UiPreview.Attribute top1 = attr(t1, extractedAttributes, process);
    UiPreview.Attribute top2 = attr(t2, extractedAttributes, process);
    UiPreview.Attribute synopsis = attr(template.getSynopsis(),
        extractedAttributes, process);
    UiPreview.Attribute description = attr(template.getDescription(),
        extractedAttributes, process);
    List<List<UiPreview.Attribute>> customAttributes = Generic
        .arrayList(template.getCustomAttributes().size());
    for (List<String> row : template.getCustomAttributes()) {
      List<UiPreview.Attribute> result = Generic.arrayList(2);
      for (String attr : row) {
        UiPreview.Attribute attribute = attr(attr, extractedAttributes,
            process);
        if (attribute != null)
          result.add(attribute);
      }
      // A row is kept only if at least one of its attributes resolved. Example: a row [a, b] where
      // only b was returned becomes a one-entry row [b].
      if (!result.isEmpty())
        customAttributes.add(result);
    }

    return new UiPreview(problemNumber, Arrays.asList(top1, top2),
        synopsis, customAttributes, description);
  }

  /**
   * Returns null for a null or empty name and for a name the fetched data lacks. Otherwise the
   * label is the alias from the process attribute definition.
   */
  private static UiPreview.Attribute attr(String a, FormData f,
      CrProcess process) {
    if (PTUtility.isNullOrEmpty(a))
      return null;
    FormAttribute attr = f.getAttribute(a);
    if (attr == null)
      return null;
    String value = attr.getValue();
    String label = process.getAttributeDef(a).getAlias();
    return new UiPreview.Attribute(label, value);
  }
}
