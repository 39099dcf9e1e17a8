/*
 * Runtime annotation for fields that adds the Studio button for opening a Data Preparation
 * preparation. Its @ActionRef meta-annotation ties it to a component action.
 */
package org.talend.components.dataprep.annotation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import org.talend.sdk.component.api.configuration.action.meta.ActionRef;
import org.talend.sdk.component.api.meta.Documentation;

@Target(FIELD)
@Retention(RUNTIME)
@ActionRef(Object.class)
@Documentation("For open dataprep preparation button feature in Studio.")
public @interface OpenDataprepButton {

    /**
     * This discriminator defaults to "default", as in DynamicDependencySupported.
     */
    String value() default "default";
}
