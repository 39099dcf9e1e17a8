/*
 * Runtime-retained marker for classes only; its single string value falls back to a fixed tag, so
 * the annotation can be written without arguments.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a class as being a ClearMatchingType.")
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ClearMatchingType {

  String value() default "CLEAR_MATCHING_TYPE";
}
