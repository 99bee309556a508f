/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The source control version string of a class.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Version {
	String[] value();
}
