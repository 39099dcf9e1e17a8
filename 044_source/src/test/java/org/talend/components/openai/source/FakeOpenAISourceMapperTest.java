/*
 * Runs the OpenAI Source component in an embedded Host with no configuration and no input, and
 * checks that its default output branch stays empty.
 */
package org.talend.components.openai.source;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.runtime.host.Host;

class FakeOpenAISourceMapperTest {

    @Test
    void sourceEmitsNoRecord() {
        final Map<String, List<Object>> out = new Host().run("OpenAI/Source", Map.of(), List.of());
        assertTrue(out.getOrDefault("__default__", List.of()).isEmpty(), out.toString());
    }
}
