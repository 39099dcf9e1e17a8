// Stand-in for the component framework's Components: only the members the connectors call.
package org.talend.sdk.component.api.component;

import static java.lang.annotation.ElementType.PACKAGE;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ PACKAGE, TYPE })
public @interface Components {

    /** The family of the package's components. */
    String family() default "";

    String[] categories() default {};
}
