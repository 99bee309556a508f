/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.util.Iterator;
import java.util.List;

/**
 * A resource whose properties are added by name.
 */
public class GenericRestResource extends RestResource {

	public GenericRestResource(String name, String uri, String type, List<RestProperty> properties) {
		super(name, uri, type, properties);
	}

	/**
	 * A resource known only by its URI; it is written as a reference.
	 */
	public static GenericRestResource createReferenceResource(String uri) {
		return new GenericRestResource(null, uri, null, null);
	}

	public GenericRestResource addProperty(RestProperty property) {
		properties().add(property);
		return this;
	}

	public GenericRestResource addProperty(String predicate, RestResource value) {
		return addProperty(new LinkProperty(predicate, value));
	}

	public GenericRestResource addProperty(String predicate, String value) {
		return addProperty(new AttributeProperty<String>(predicate, value));
	}

	public GenericRestResource addCollRef(CollRefProperty property) {
		return addProperty(property);
	}

	/**
	 * Replaces every property of that name with one holding the value: a link for a resource,
	 * a literal otherwise. A null value only removes.
	 */
	public void setProperty(String predicate, Object value) {
		for (Iterator<RestProperty> it = properties().iterator(); it.hasNext();) {
			if (it.next().name().equals(predicate)) {
				it.remove();
			}
		}
		if (value instanceof RestResource) {
			addProperty(predicate, (RestResource) value);
		} else if (value != null) {
			addProperty(new AttributeProperty<Object>(predicate, value));
		}
	}
}
