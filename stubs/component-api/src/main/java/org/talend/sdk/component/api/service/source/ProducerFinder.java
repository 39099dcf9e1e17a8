// Stand-in for the component framework's ProducerFinder: only the members the connectors call.
package org.talend.sdk.component.api.service.source;

import java.util.Iterator;
import java.util.Map;

import org.talend.sdk.component.api.record.Record;

/** Finds an input component and runs it, giving its records. */
public interface ProducerFinder {

    /** @throws IllegalArgumentException when no such input exists. */
    Iterator<Record> find(String familyName, String inputName, int version, Map<String, String> configuration);
}
