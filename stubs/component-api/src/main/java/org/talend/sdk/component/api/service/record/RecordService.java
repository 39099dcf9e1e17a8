// Stand-in for the component framework's RecordService: only the members the connectors call.
package org.talend.sdk.component.api.service.record;

import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

public interface RecordService {

    /** Copies the value of an entry of the source record into the builder; false when the source has no such entry. */
    boolean forwardEntry(Record source, Record.Builder builder, String sourceColumn, Schema.Entry entry);
}
