// Stand-in for the component framework's GridLayout: only the members the connectors call.
package org.talend.sdk.component.api.configuration.ui.layout;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Repeatable(GridLayouts.class)
@Retention(RUNTIME)
@Target({ TYPE, FIELD, PARAMETER })
public @interface GridLayout {

    Row[] value();

    /** Names of the forms this layout is for. */
    String[] names() default FormType.MAIN;

    @Retention(RUNTIME)
    @Target({})
    @interface Row {

        /** Option names shown on this row. */
        String[] value();
    }

    /** Form names. */
    interface FormType {

        String MAIN = "Main";

        String ADVANCED = "Advanced";
    }
}
