// Stand-in for the component framework's Icon: only the members the connectors call.
package org.talend.sdk.component.api.component;

import static java.lang.annotation.ElementType.PACKAGE;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ TYPE, PACKAGE })
public @interface Icon {

    IconType value() default IconType.CUSTOM;

    /** Name of the custom icon, used with {@link IconType#CUSTOM}. */
    String custom() default "";

    // Only CUSTOM here; the framework has more.
    enum IconType {
        CUSTOM
    }
}
