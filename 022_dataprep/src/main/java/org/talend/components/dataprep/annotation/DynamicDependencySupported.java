/*
 * Annotation kept at runtime and allowed only on types, marking a configuration model as usable as
 * a dynamic dependency parameter. The ConfigurationType meta-annotation registers it as a
 * "configuration" type.
 */
package org.talend.components.dataprep.annotation;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.configuration.type.meta.ConfigurationType;
import org.talend.sdk.component.api.meta.Documentation;

@Target(TYPE)
@Retention(RUNTIME)
@ConfigurationType("configuration")
@Documentation("Mark a model (complex object) as one that may be used as dynamic dependencies parameter.")
public @interface DynamicDependencySupported {

    /**
     * @return the discriminator for the given model if needed.
     */
    String value() default "default";
}
