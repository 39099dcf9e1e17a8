// Stand-in for the component framework's HealthCheck: only the members the connectors call.
package org.talend.sdk.component.api.service.healthcheck;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(METHOD)
public @interface HealthCheck {

    /** The action name. */
    String value() default "";

    String family() default "";
}
