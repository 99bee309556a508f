/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:Property of a resource shape.
 */
public class PropertyResource extends LocalResource {

	public enum ValueType {
		String("http://www.w3.org/2001/XMLSchema#string"),
		DateTime("http://www.w3.org/2001/XMLSchema#dateTime"),
		Boolean("http://www.w3.org/2001/XMLSchema#boolean"),
		Integer("http://www.w3.org/2001/XMLSchema#integer"),
		Float("http://www.w3.org/2001/XMLSchema#float"),
		Resource("http://open-services.net/ns/core#Resource");

		private final String uri;

		ValueType(String uri) {
			this.uri = uri;
		}

		public String uri() {
			return uri;
		}
	}

	public enum Occurrence {
		ExactlyOne, AtMostOne, ZeroOrMany, OneOrMany;

		public String uri() {
			return "http://open-services.net/ns/core#" + name().substring(0, 1).toLowerCase() + name().substring(1);
		}
	}

	public enum Representation {
		Reference, Inline, Either;

		public String uri() {
			return "http://open-services.net/ns/core#" + name();
		}
	}

	public PropertyResource(String name, String propertyDefinition, ValueType valueType, Occurrence occurrence) {
		super("oslc:Property", "http://open-services.net/ns/core#Property");
		setProperty("oslc:name", name);
		setProperty("oslc:propertyDefinition", createReferenceResource(propertyDefinition));
		setProperty("oslc:valueType", createReferenceResource(valueType.uri()));
		setProperty("oslc:occurs", createReferenceResource(occurrence.uri()));
	}

	public void setRange(String range) {
		setProperty("oslc:range", createReferenceResource(range));
	}

	public void setReadOnly(boolean readOnly) {
		setProperty("oslc:readOnly", java.lang.Boolean.valueOf(readOnly));
	}

	public void setHidden(boolean hidden) {
		setProperty("oslc:hidden", java.lang.Boolean.valueOf(hidden));
	}

	public void setRepresentation(Representation representation) {
		setProperty("oslc:representation", createReferenceResource(representation.uri()));
	}

	public void setValueShape(RestResource shape) {
		setProperty("oslc:valueShape", shape);
	}

	public void setValueShape(String shapeUri) {
		setProperty("oslc:valueShape", createReferenceResource(shapeUri));
	}

	public void setAllowedValues(AllowedValues values) {
		setProperty("oslc:allowedValues", values);
	}

	public void setMemberProperty(boolean member) {
		setProperty("oslc:isMemberProperty", java.lang.Boolean.valueOf(member));
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setDescription(String description) {
		setProperty("dcterms:description", description);
	}
}
