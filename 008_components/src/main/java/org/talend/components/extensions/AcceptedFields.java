/*
 * Runtime-retained annotation for classes only, naming the data types and semantic types of fields
 * that a function may be applied to.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Indicates a function will accept to be applied only on some fields.")
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface AcceptedFields {

  // This default is an array holding one empty string, not an empty array.
  String[] dataTypes() default "";

  String[] semanticTypes() default "";
}
