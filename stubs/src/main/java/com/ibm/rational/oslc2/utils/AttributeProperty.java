/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

/**
 * A literal value: a String, Date, Boolean or Number.
 */
public class AttributeProperty<T> extends RestProperty<T> {
	private final T value;

	public AttributeProperty(String name, T value) {
		super(name);
		this.value = value;
	}

	public AttributeProperty(String prefix, String name, T value) {
		this(addPrefix(prefix, name), value);
	}

	public T value() {
		return value;
	}

	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitAttribute(this);
	}
}
