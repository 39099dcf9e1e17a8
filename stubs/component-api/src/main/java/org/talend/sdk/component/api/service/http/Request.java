// Stand-in for the component framework's HTTP client annotation Request: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Target(METHOD)
@Retention(RUNTIME)
public @interface Request {

    String path() default "";

    String method() default "GET";
}
