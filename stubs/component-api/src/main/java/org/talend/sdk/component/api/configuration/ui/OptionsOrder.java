// Stand-in for the component framework's OptionsOrder: only the members the connectors call.
package org.talend.sdk.component.api.configuration.ui;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ TYPE, FIELD, PARAMETER })
public @interface OptionsOrder {

    /** Option names in display order. */
    String[] value();
}
