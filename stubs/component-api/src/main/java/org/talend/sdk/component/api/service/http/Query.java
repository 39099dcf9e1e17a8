// Stand-in for the component framework's HTTP client annotation Query: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Query {

    String value();

    /** False: the value goes into the URL as it is. */
    boolean encode() default true;
}
