/*
 * Immutable list of the attribute names a preview shows: two top-right names, the synopsis, rows
 * of custom names and the description. The constructor drops every row that is empty or holds only
 * null or empty names, and it requires exactly two top-right entries.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@Version("%full_filespec: UiPreviewTemplate.java,3:java:W#1 %")
public class UiPreviewTemplate {
  private final List<String> topRight;
  private final String synopsis;
  private final List<List<String>> customAttributes;
  private final String description;

  public UiPreviewTemplate(List<String> topright, String synopsis,
      List<List<String>> customAttributes, String description) {
    // Pruning removes rows through cAttributes' own iterator. Example: rows [[null, ""], ["a",
    // null]] leave only ["a", null], whose null entry is kept.
    List<List<String>> cAttributes = Generic.arrayList(customAttributes);
    for (Iterator<List<String>> i = cAttributes.iterator(); i.hasNext();) {
      List<String> row = i.next();
      if (row.isEmpty()) {
        i.remove();
        continue;
      }

      boolean allNull = true;
      for (String a : row) {
        if (!PTUtility.isNullOrEmpty(a)) {
          allNull = false;
          break;
        }
      }
      if (allNull) {
        i.remove();
        continue;
      }
    }
    // The check throws AssertionError, an Error rather than an Exception. It runs after row
    // pruning, and top-right entries themselves may still be null.
    if (topright.size() != 2)
      throw new AssertionError("Must be two attribute in top right.");
    this.topRight = Generic.arrayList(topright);
    this.synopsis = synopsis;
    // The outer list is wrapped as unmodifiable; the row lists inside it are not wrapped.
    this.customAttributes = Collections.unmodifiableList(cAttributes);
    this.description = description;
  }

  public List<String> getTopRight() {
    return topRight;
  }

  public String getSynopsis() {
    return synopsis;
  }

  public List<List<String>> getCustomAttributes() {
    return customAttributes;
  }

  public String getDescription() {
    return description;
  }
}
