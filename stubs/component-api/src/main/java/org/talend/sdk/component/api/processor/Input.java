// Stand-in for the component framework's Input: only the members the connectors call.
package org.talend.sdk.component.api.processor;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(PARAMETER)
public @interface Input {

    /** The input branch name. */
    String value() default "__default__";
}
