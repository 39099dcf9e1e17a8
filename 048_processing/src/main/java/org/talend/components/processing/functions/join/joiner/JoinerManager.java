/*
 * Turns a join configuration into a callback that adds the configured lookup fields to a record
 * being built, right after the main record's key fields.
 */
package org.talend.components.processing.functions.join.joiner;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.talend.components.processing.functions.join.JoinConfiguration;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Record;

public class JoinerManager {

    private JoinerManager() {
    }

    public static BiConsumer<RecordBuilder, Record> buildJoiner(final JoinConfiguration config) {
        // A missing list of fields to process becomes an empty list, so no key position is found
        // and the field order is left unchanged.
        List<String> mainKeyFields = Arrays.asList(Optional.ofNullable(config.getFieldsToProcess()).orElse(new String[] {}));
        MixFieldsJoiner joiner = new MixFieldsJoiner(config.getJoinFields(), mainKeyFields);

        return (builder, lookupRecord) -> joiner.join(builder, lookupRecord);
    }

}
