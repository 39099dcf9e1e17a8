/*
 * Common base for every function's settings: the fields to process, a required scope, optional
 * per-field metadata and an optional filter expression. It is Serializable and implements
 * SemanticAware, and Lombok's @Data supplies the accessors, equals and hashCode that subclasses
 * extend with callSuper.
 */
package org.talend.components.processing.functions.configuration;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.common.dq.component.SemanticAware;
import org.talend.components.extensions.FieldToProcess;
import org.talend.components.extensions.Function;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Data
public abstract class FunctionConfiguration implements SemanticAware, Serializable {

    private static final long serialVersionUID = 5812043317807474062L;

    /**
     * Array of field names with no default, so it stays null until it is configured.
     */
    @Option
    @FieldToProcess
    @Documentation("The field to apply the function.")
    private String[] fieldsToProcess;

    @Option
    @Required
    @Documentation("The scope to apply the function.")
    private Function.Scope scope;

    @Option
    @Documentation("Metadata.")
    private Metadata metadata;

    @Option
    @Documentation("Filter expression in DSEL.")
    private String filter;

}
