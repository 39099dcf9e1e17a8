package org.talend.components.processing.functions.metadata.schematypeconverter;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One conversion of the schema type converter: a field and the type it gets.
 */
@Data
public class SchemaFieldConverterType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both options are plain strings; nothing here checks that the field exists or the type is
     * known.
     */
    @Option
    @Documentation("The field to convert.")
    private String field;

    @Option
    @Documentation("The target type.")
    private String type;
}
