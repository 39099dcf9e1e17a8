/*
 * Runtime-retained annotation for classes only, declaring the scopes a function works on and a
 * help page id.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a class as being a function.")
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Function {

  enum Scope {
    COLUMN,
    DATASET,
    LINE,
    CELL,
    MULTI_COLUMNS
  }

  // This member has no default, so each use must set scopes explicitly, even if only to an empty
  // array.
  Scope[] scopes();

  String helpPageId() default "NO_HELP_RESOURCE_AVAILABLE";
}
