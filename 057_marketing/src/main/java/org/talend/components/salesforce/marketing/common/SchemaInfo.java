package org.talend.components.salesforce.marketing.common;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column of the dataset's schema: its label in the flow and the name of the object's property it reads.
 */
@Data
@Documentation("Schema column.")
public class SchemaInfo implements Serializable {

    /**
     * The label is what the flow shows.
     */
    @Option
    @Documentation("Column label.")
    private String label;

    /**
     * The object's property name, which may differ from the label.
     */
    @Option
    @Documentation("Property name of the object.")
    private String originalDbColumnName;
}
