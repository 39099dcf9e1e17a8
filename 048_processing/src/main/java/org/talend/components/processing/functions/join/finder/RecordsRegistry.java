/*
 * Storage contract for lookup records: clear, read and write by RecordKey.
 */
package org.talend.components.processing.functions.join.finder;

import org.talend.sdk.component.api.record.Record;

public interface RecordsRegistry {

    void clear();

    Record get(final RecordKey key);

    void put(final RecordKey key, final Record record);
}
