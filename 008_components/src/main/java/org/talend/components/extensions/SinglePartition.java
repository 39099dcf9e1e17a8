/*
 * Runtime-retained marker for types, with one optional condition string that defaults to empty
 * when the annotation is written bare.
 */
package org.talend.components.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface SinglePartition {

  String condition() default "";
}
