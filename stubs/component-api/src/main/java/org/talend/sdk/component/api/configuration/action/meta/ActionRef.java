// Stand-in for the component framework's ActionRef: only the members the connectors call.
package org.talend.sdk.component.api.configuration.action.meta;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(ANNOTATION_TYPE)
public @interface ActionRef {

    /** The action (service method annotation) the marked annotation refers to. */
    Class<?> value();
}
