package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.talend.sdk.component.api.record.Record;

/**
 * A reader of an OData resource: {@link #init(URI)} with the first request's URI, then {@link #next()} until null.
 */
public interface OdataDataReader {

    void init(URI absoluteUri);

    /**
     * A null return ends the input.
     */
    Record next();

    /** The count the service gave (e.g. "@odata.count"), null when it gave none. */
    Integer getCount();
}
