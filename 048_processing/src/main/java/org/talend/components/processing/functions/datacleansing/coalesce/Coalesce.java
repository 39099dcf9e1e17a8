/*
 * Multi-column function that fills a new string column named coalesce_columns with the first
 * selected field value that counts as present. It scans the fields left to right or, if
 * configured, right to left. compile fixes the scan order once from fieldsToProcess, so it must
 * run before apply. If no field qualifies, the result is an empty string.
 */
package org.talend.components.processing.functions.datacleansing.coalesce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.functions.AbstractMultiColumnFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

public class Coalesce extends AbstractMultiColumnFunction<CoalesceConfiguration> {

    private static final long serialVersionUID = 1799910335714374826L;

    private static final String NEW_COLUMN_NAME = "coalesce_columns";

    /**
     * fieldsToProcess in scan order; transient and set only by compile.
     */
    private transient List<Schema.Entry> orderedFieldsToProcess;

    public Coalesce(final CoalesceConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected Optional<Pair<String, DataType>> createdFieldInfo() {
        return Optional.of(Pair.of(NEW_COLUMN_NAME, DataType.STRING));
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // Copied so that reversing leaves the inherited fieldsToProcess order untouched.
        orderedFieldsToProcess = new ArrayList<>(fieldsToProcess);

        if (CoalesceConfiguration.DirectionEnum.RIGHT_TO_LEFT == configuration.getDirection()) {
            Collections.reverse(orderedFieldsToProcess);
        }
    }

    @Override
    protected String apply(RecordBuilder recordBuilder) {
        // Example scanning left to right: fields a, b, c holding null, "  ", "x" give "x" by
        // default, but with CONSIDER_NON_EMPTY the blank "  " from b is returned.
        return orderedFieldsToProcess.stream()
                .map(Schema.Entry::getName)
                .map(recordBuilder::getValue)
                .filter(this::checkEmptyness)
                .findFirst()
                .orElse("");
    }

    private boolean checkEmptyness(String value) {
        // Blank values are skipped unless the operation is CONSIDER_NON_EMPTY, in which case only
        // null and empty strings are skipped.
        return StringUtils.isNotBlank(value)
                || ((CoalesceConfiguration.OperationEnum.CONSIDER_NON_EMPTY == configuration.getOperationParameter())
                && StringUtils.isNotEmpty(value));
    }
}
