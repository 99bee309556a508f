/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * A foaf:Person.
 */
public class Person extends NonLocalResource {
	public Person(String uri, String name) {
		super("foaf:Person", uri, "http://xmlns.com/foaf/0.1/Person");
		setName(name);
	}

	public void setName(String name) {
		setProperty("foaf:name", name);
	}

	public void setNick(String nick) {
		setProperty("foaf:nick", nick);
	}
}
