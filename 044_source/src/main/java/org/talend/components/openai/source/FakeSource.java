/*
 * Per-partition reader that the mapper builds from the configuration; because next returns null on
 * its first call, the input ends before any record is emitted.
 */
package org.talend.components.openai.source;

import java.io.Serializable;

import lombok.AllArgsConstructor;

import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.record.Record;

@Documentation("OpenAI Source.")
@AllArgsConstructor
public class FakeSource implements Serializable {

    private final OpenAISourceConfiguration configuration;

    @Producer
    public Record next() {
        // Emits no records: null ends the input
        return null;
    }
}
