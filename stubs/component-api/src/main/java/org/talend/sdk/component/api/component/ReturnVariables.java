// Stand-in for the component framework's ReturnVariables: only the members the connectors call.
package org.talend.sdk.component.api.component;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface ReturnVariables {

    ReturnVariable[] value();

    @Retention(RUNTIME)
    @Target(TYPE)
    @Repeatable(ReturnVariables.class)
    @interface ReturnVariable {

        /** The variable name. */
        String value();

        String description() default "";

        Class<?> type() default String.class;

        AVAILABILITY availability() default AVAILABILITY.AFTER;

        enum AVAILABILITY {
            AFTER,
            FLOW
        }
    }
}
