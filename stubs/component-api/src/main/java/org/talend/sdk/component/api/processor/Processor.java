// Stand-in for the component framework's Processor: only the members the connectors call.
package org.talend.sdk.component.api.processor;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface Processor {

    String name() default "";

    /** The family; empty means the one of the package's {@code @Components}. */
    String family() default "";
}
