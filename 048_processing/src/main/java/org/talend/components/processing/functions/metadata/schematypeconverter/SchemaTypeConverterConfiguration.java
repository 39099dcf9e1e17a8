/*
 * Configuration for converting field schema types; it holds two lists of SchemaFieldConverterType
 * entries, one for plain types and one for logical types, and Lombok supplies accessors plus
 * equality including the parent's fields.
 */
package org.talend.components.processing.functions.metadata.schematypeconverter;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Schema type converter configuration.")
@Data @EqualsAndHashCode(callSuper = true)
public class SchemaTypeConverterConfiguration extends FunctionConfiguration {

    @Option
    @Documentation("The configuration of type to apply. Key is the field name, value is the output schema type.")
    private List<SchemaFieldConverterType> conversions;

    @Option
    @Documentation("The configuration of logical type to apply. Key is the field name, value is the output schema logical type.")
    private List<SchemaFieldConverterType> logicalConversions;

}
