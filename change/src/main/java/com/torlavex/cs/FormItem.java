package com.torlavex.cs;

import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class encapsulates a list of form attributes.
 */
public class FormItem implements FormAttributed {
	/**
	 * Creates a new instance of FormItem
	 */
	public FormItem() {
		attributes = new ArrayList<FormAttribute>();
	}

	/**
	 * Converts a FormData list into a FormItem list for backward compatibility.
	 * 
	 * @param formData
	 *            The FormData object.
	 */
	public FormItem(final FormData formData) {
		this.attributes = new ArrayList<FormAttribute>();
		// Each enumerated attribute is added as is, without copy(), so this item and formData hold
		// the same attribute objects.
		for (FormAttribute tmpAttr : Collections.list(formData.<FormAttribute>enumValues())) {
			this.attributes.add(tmpAttr);
		}
	}

	/**
	 * Returns a copy of this object.
	 * @return FormItem
	 */
	public FormItem copy() {

		FormItem copy = new FormItem();

		for (int i = 0; i < this.attributeCount(); i++) {

			FormAttribute attr = this.getAttribute(i);
			// Unlike the FormData constructor, each attribute goes through copy() instead of being
			// shared by reference.
			copy.addAttribute(attr.copy());
		}

		return copy;
	}

	/**
	 * Deletes all the attributes in this object that aren't in the attribute list.
	 * The task and problem number attributes are always kept.
	 * @param attrNames The list of attribute names to keep.
	 */
	public void retainAttributes(List<String> attrNames) {

		// A HashSet gives constant-time lookups. The two number attributes are added here, so they
		// survive even when attrNames omits them.
		final Set<String> retain = new HashSet<String>(attrNames);
		retain.add("task_number");
		retain.add("problem_number");

		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// list.
		for (final Iterator it = this.attributes.iterator(); it.hasNext();) {
			final FormAttribute attr = (FormAttribute) it.next();
			if (!retain.contains(attr.getName())) {
				it.remove();
			}
		}
	}

	/**
	 * Removes the specified attributes from this object.
	 * @param attrNames The attributes to remove.
	 */
	public void removeAttributes(Collection<String> attrNames) {
		// Removes every attribute whose name matches. A Set argument resolves to the Set overload
		// below, which behaves differently.
		for (final Iterator it = this.attributes.iterator(); it.hasNext();) {
			final FormAttribute attr = (FormAttribute) it.next();
			if (attrNames.contains(attr.getName())) {
				it.remove();
			}
		}
	}

	/**
	 * Returns an enumeration of the attributes in this object.
	 * @return An enumeration of the attributes in this object.
	 */
	public Enumeration enumAttributes() {
		// The enumeration reads the live list. Adding or removing attributes while enumerating
		// fails with ConcurrentModificationException.
		return Collections.enumeration(this.attributes);
	}

	/**
	 * Checks to see if an attribute is in this object.
	 * @param attrName The name of the attribute to look for.
	 * @return True if the attribute is in this object, false otherwise.
	 */
	public boolean hasAttribute(final String attrName) {
		// getAttribute(String) reports an unknown name by throwing, which is mapped to false here.
		try {
			return getAttribute(attrName) != null;
		} catch (IndexOutOfBoundsException e) {
			// Ignore, false is returned anyway.
		}

		return false;
	}

	/**
	 * Adds an attribute to this object.
	 * @param attr The attribute to add to this object.
	 */
	public void addAttribute(final com.torlavex.cs.FormAttribute attr) {
		this.attributes.add(attr);
	}

	/**
	 * Returns the number of attributes in this object.
	 * @return The number of attributes in this object.
	 */
	@Override
	public int attributeCount() {
		return this.attributes.size();
	}

	/**
	 * Converts this object to a FormData object.
	 * @return the list of attributes as a FormData object.
	 */
	public FormData getAttributes() {
		final FormData ret = new FormData();
		// The same attribute objects are handed to the FormData; none are copied.
		for (final Iterator it = this.attributes.iterator(); it.hasNext();) {
			ret.addAttribute((FormAttribute) it.next());
		}
		return ret;
	}

	/**
	 * Returns a specific attribute in this object.
	 * @param index the index in the list of attributes to fetch.
	 * @return the attribute.
	 */
	public FormAttribute getAttribute(final int index) {
		return this.attributes.get(index);
	}

	/**
	 * Returns a specific attribute in this object or null if non-existent.
	 * @param attrName the attribute to fetch.
	 * @return the attribute.
	 */
	public FormAttribute getAttributeNoException(final String attrName) {
		try {
			return getAttribute(attrName);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns a specific attribute in this object.
	 * @param attrName the attribute name string.
	 * @return the attribute.
	 * @throw IndexOutOfBoundsException if the attribute is unknown
	 */
	@Override
	public FormAttribute getAttribute(final String attrName) {

		// The first attribute whose name equals attrName wins. Later ones with the same name are
		// not reachable by name.
		FormAttribute form_attr = getAttributeOrNull(attrName);

		if (form_attr == null) {
			throw new IndexOutOfBoundsException("Unknown attribute: " + attrName);
		}

		return form_attr;
	}

	/**
	 * Deletes some atttributes in this object.
	 * @param attrNames The list of attributes to delete.
	 */
	public void removeAttributes(Set<String> attrNames) {
		int left = attrNames.size();
		if (left == 0) {
			return;
		}
		// Walks backwards from the end and stops after attrNames.size() removals. With {"a","b"}
		// and list [a, b, a], the last a and b are removed and the first a stays.
		ListIterator it = this.attributes.listIterator(this.attributes.size());
		while (it.hasPrevious()) {
			FormAttribute attr = (FormAttribute) it.previous();
			if (attrNames.contains(attr.getName())) {
				it.remove();
				if (--left < 1) {
					break;
				}
			}
		}
	}

	/**
	 * Returns a specific attribute in this object.
	 * @param attrName the attribute name string.
	 * @return the attribute or null if non-existent.
	 */
	public FormAttribute getAttributeOrNull(final String attrName) {

		FormAttribute form_attr = null;
		final int attributeCount = this.attributeCount();
		for (int i = 0; i < attributeCount; i++) {
			if (this.attributes.get(i).getName().equals(attrName)) {
				form_attr = this.attributes.get(i);
				break;
			}
		}
		return form_attr;
	}

	/**
	 * Drops every attribute whose isAForcedInAttribute() is true; all others are kept in order.
	 */
	public void removeForcedInAttributes() {
		for (Iterator<FormAttribute> i_attr = this.attributes.iterator(); i_attr.hasNext();) {
			final FormAttribute attr = i_attr.next();
			if (!attr.isAForcedInAttribute()) {
				continue;
			}

			i_attr.remove();
		}
	}

	/**
	 * @return A simple string that makes it easy to inspect the values of a FormItem instance.
	 */
	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		sb.append("*** Begin FormItem ***" + PTUtility.Line_Separator);
		sb.append("AttributeCount : " + this.attributeCount() + PTUtility.Line_Separator);
		for (int i = 0; i < this.attributeCount(); i++) {

			final FormAttribute attr = getAttribute(i);
			sb.append(attr.toString());
		}
		sb.append("*** End FormItem ***" + PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * The form attributes for this object.
	 */
	private final List<FormAttribute> attributes;
}
