// Stand-in for the component framework's DataStore: only the members the connectors call.
package org.talend.sdk.component.api.configuration.type;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.configuration.type.meta.ConfigurationType;

@ConfigurationType("datastore")
@Retention(RUNTIME)
@Target(TYPE)
public @interface DataStore {

    String value() default "default";
}
