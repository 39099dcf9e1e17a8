/*
 * Runtime-retained marker for fields only, visible to reflection at run time; its string value
 * defaults to a fixed tag when omitted.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Marks a field as a mask data list.")
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MaskDataList {

  String value() default "MASK_DATA_LIST";
}
