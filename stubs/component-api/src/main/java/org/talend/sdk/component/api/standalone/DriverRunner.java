// Stand-in for the component framework's DriverRunner: only the members the connectors call.
package org.talend.sdk.component.api.standalone;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface DriverRunner {

    String name() default "";

    String family() default "";
}
