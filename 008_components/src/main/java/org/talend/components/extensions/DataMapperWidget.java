/*
 * Runtime-retained marker for fields only, readable through reflection; its string value falls
 * back to a fixed tag when the annotation is written bare.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a field as a data mapper widget.")
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DataMapperWidget {

  String value() default "DATA_MAPPER_WIDGET";
}
