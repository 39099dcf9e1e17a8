// Stand-in for the component framework's ActiveIf: only the members the connectors call.
package org.talend.sdk.component.api.configuration.condition;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Repeatable(ActiveIfs.class)
@Retention(RUNTIME)
@Target({ FIELD, PARAMETER, TYPE })
public @interface ActiveIf {

    /** Path of the option the condition reads. */
    String target();

    /** Values of the target for which the option is active. */
    String[] value();

    boolean negate() default false;
}
