// Stand-in for the component framework's ConfigurationType: only the members the connectors call.
package org.talend.sdk.component.api.configuration.type.meta;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(ANNOTATION_TYPE)
public @interface ConfigurationType {

    /** The configuration type name, for example "dataset" or "datastore". */
    String value();
}
