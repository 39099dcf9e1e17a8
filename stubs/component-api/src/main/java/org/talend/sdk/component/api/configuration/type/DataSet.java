// Stand-in for the component framework's DataSet: only the members the connectors call.
package org.talend.sdk.component.api.configuration.type;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.configuration.type.meta.ConfigurationType;

@ConfigurationType("dataset")
@Retention(RUNTIME)
@Target(TYPE)
public @interface DataSet {

    String value() default "default";
}
