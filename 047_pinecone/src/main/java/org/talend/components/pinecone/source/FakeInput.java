/*
 * Serializable input worker whose producer yields no data, so reading from it ends at once.
 */
package org.talend.components.pinecone.source;

import java.io.Serializable;

import lombok.AllArgsConstructor;

import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;

@Documentation("Fake input because of tck limitations.")
@AllArgsConstructor
public class FakeInput implements Serializable {

    @Producer
    public Record next() {
        // Returning null tells the framework the input is exhausted.
        return null;
    }
}
