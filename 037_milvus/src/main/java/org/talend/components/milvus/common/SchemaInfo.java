package org.talend.components.milvus.common;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column of the guessed schema: its label in the flow, its name in the collection, whether it is the key, its
 * studio type id (id_String, id_List, id_Dynamic, ...), its DB type and length.
 */
@Data
@Documentation("Schema column.")
public class SchemaInfo implements Serializable {

    @Option
    @Documentation("Column label.")
    private String label;

    @Option
    @Documentation("Column name in the collection.")
    private String originalDbColumnName;

    @Option
    @Documentation("Primary key.")
    private boolean key;

    @Option
    @Documentation("Studio type id.")
    private String talendType;

    @Option
    @Documentation("DB type.")
    private String type;

    @Option
    @Documentation("Length.")
    private Integer length;
}
