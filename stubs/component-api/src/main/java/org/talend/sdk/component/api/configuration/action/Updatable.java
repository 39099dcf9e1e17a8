// Stand-in for the component framework's Updatable: only the members the connectors call.
package org.talend.sdk.component.api.configuration.action;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ FIELD, PARAMETER, TYPE })
public @interface Updatable {

    /** Name of the update action. */
    String value();

    /** Relative option paths passed to the action as its parameters. */
    String[] parameters() default {};

    /** The sibling option after which the update button sits. */
    String after() default "";
}
