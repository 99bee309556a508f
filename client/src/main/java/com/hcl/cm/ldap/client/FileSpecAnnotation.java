/*
 * Annotation for types and packages that carries one string value; it is kept in class files but
 * is not visible through reflection at run time.
 */
package com.hcl.cm.ldap.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@FileSpecAnnotation("%full_filespec: FileSpecAnnotation.java,1:java:J#1 %")
public @interface FileSpecAnnotation {
   String value();
}
