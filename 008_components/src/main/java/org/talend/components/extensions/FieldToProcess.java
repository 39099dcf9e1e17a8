/*
 * Runtime-retained marker for fields only; its string value defaults to a fixed tag, so the
 * annotation can be written without arguments.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a field as a Field to process.")
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldToProcess {

  String value() default "FUNCTION_PROCESSOR_FIELD_TO_PROCESS";
}
