/*
 * Holds what one change-request preview shows: the id, two top-right attributes, the synopsis,
 * rows of custom attributes and the description. Attribute pairs a label with its value, and Style
 * picks a large or small preview.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.List;

@Version("%full_filespec: UiPreview.java,2:java:W#1 %")
public class UiPreview {

  public static class Attribute {

    private final String label;
    private final String value;

    public Attribute(String label, String value) {
      this.label = label;
      this.value = value;
    }

    public String getLabel() {
      // The ": " separator is appended here so a view can print the label and the value in
      // separate places; toString joins them the same way.
      return label + ": ";
    }

    public String getValue() {
      return value;
    }

    public String toString() {
      return label + ": " + value;
    }
  }

  private final String crid;
  private final List<Attribute> topRight;
  private final Attribute synopsis;
  private final List<List<Attribute>> customAttributes;
  private final Attribute description;

  public enum Style {
    LARGE, SMALL
  }

  public UiPreview(String crid, List<Attribute> topRight, Attribute synopsis,
      List<List<Attribute>> customAttributes, Attribute description) {
    this.crid = crid;
    // topRight is kept exactly as passed. When UiPreviewService builds it, it always has two
    // entries, and either may be null.
    this.topRight = topRight;
    this.synopsis = synopsis;
    // Wrapped as unmodifiable so the list returned by getCustomAttributes cannot be changed
    // through the getter.
    this.customAttributes = Collections
        .unmodifiableList(Generic.arrayList(customAttributes));
    this.description = description;
  }

  public List<Attribute> getTopRight() {
    return topRight;
  }

  public Attribute getSynopsis() {
    return synopsis;
  }

  public List<List<Attribute>> getCustomAttributes() {
    return customAttributes;
  }

  public Attribute getDescription() {
    return description;
  }

  public String getCrid() {
    return crid;
  }
}
