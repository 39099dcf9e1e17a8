/*
 * Reads the entity during init and stores the finished record, which the first next call hands out
 * and clears.
 */
package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.talend.sdk.component.api.record.Record;

/** Reads one entity of an OData v2 service (its JSON answer {"d":{...}}) as at most one record. */
public class V2OdataSingleEntityDataReader extends AbstractV2OdataDataReader {

    private final OdataRecordBuilder recordBuilder;

    private Record result;

    public V2OdataSingleEntityDataReader(final OdataRecordBuilder recordBuilder, final ODataClient client,
            final ODataInputConfiguration configuration) {
        // The factory argument is null here, because this reader builds its record through
        // recordBuilder rather than through a RecordBuilderFactory.
        super(null, client, configuration);
        this.recordBuilder = recordBuilder;
    }

    @Override
    public void init(final URI absoluteUri) {
        result = recordBuilder.build(data(fetch(absoluteUri, true)));
        setCount(1);
    }

    @Override
    public Record next() {
        final Record next = result;
        // Clearing the field makes the second and every later call return null, which ends the
        // read.
        result = null;
        return next;
    }
}
