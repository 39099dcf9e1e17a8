/*
 * Contract for merging a lookup record's data into a record being built.
 */
package org.talend.components.processing.functions.join.joiner;

import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Record;

public interface RecordJoiner {

    void join(final RecordBuilder builder, final Record lookupRecord);

}
