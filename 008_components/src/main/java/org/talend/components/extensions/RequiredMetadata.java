/*
 * Runtime-retained annotation for classes only, holding flags for data and semantic types and a
 * list of statistic names.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a function as requiring metadata to be applied.")
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredMetadata {

  // Both flags default to false, and the statistics list defaults to a truly empty array.
  boolean dataTypes() default false;

  boolean semanticTypes() default false;

  String[] statistics() default {};
}
