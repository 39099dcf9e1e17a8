// Stand-in for the component framework's Structure: only the members the connectors call.
package org.talend.sdk.component.api.configuration.ui.widget;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ FIELD, PARAMETER })
public @interface Structure {

    Type type() default Type.IN;

    /** Name of the schema discovery action. */
    String discoverSchema() default "";

    enum Type {
        IN,
        OUT
    }
}
