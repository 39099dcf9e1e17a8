package org.talend.components.salesforce.commons;

import java.util.List;

import org.talend.components.salesforce.configuration.SchemaInfo;

public final class SchemaInferer {

    /** Studio type of a dynamic column: it stands for every field of the module. */
    public static final String DYNAMIC_TYPE = "id_Dynamic";

    private SchemaInferer() {
    }

    /**
     * False for a null schema; true as soon as one column has the dynamic type.
     */
    public static boolean containDynamic(final List<SchemaInfo> schema) {
        return schema != null && schema.stream().anyMatch(s -> DYNAMIC_TYPE.equals(s.getTalendType()));
    }
}
