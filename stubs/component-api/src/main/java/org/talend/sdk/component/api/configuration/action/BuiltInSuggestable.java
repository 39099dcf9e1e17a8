// Stand-in for the component framework's BuiltInSuggestable: only the members the connectors call.
package org.talend.sdk.component.api.configuration.action;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ FIELD, PARAMETER })
public @interface BuiltInSuggestable {

    Name value();

    /** Name of the custom suggestion, used with {@link Name#CUSTOM}. */
    String name() default "";

    enum Name {
        INCOMING_SCHEMA_ENTRY_NAMES,
        CURRENT_SCHEMA_ENTRY_NAMES,
        CUSTOM
    }
}
