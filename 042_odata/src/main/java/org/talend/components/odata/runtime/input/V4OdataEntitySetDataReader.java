/*
 * Exposes the OData v4 entity-set reader through the OdataDataReader interface. Each of the three
 * overrides forwards unchanged to OdataEntitySetDataReader, so paging, record typing and counting
 * all stay in that class.
 */
package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.talend.components.odata.service.ODataService;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/** The OData v4 entity-set reader as a public {@link OdataDataReader}. */
public class V4OdataEntitySetDataReader extends OdataEntitySetDataReader implements OdataDataReader {

    /**
     * Every argument goes straight to the parent constructor, and this class keeps no state of its
     * own.
     */
    public V4OdataEntitySetDataReader(final ODataService service, final RecordBuilderFactory recordBuilderFactory,
            final ODataClient client, final ODataInputConfiguration configuration) {
        super(service, recordBuilderFactory, client, configuration);
    }

    @Override
    public void init(final URI absoluteUri) {
        super.init(absoluteUri);
    }

    @Override
    public Record next() {
        return super.next();
    }

    @Override
    public Integer getCount() {
        return super.getCount();
    }
}
