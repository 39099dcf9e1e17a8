// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.tracing;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Times a step of a request and logs it (the real one reports spans to a tracer). */
public class TracingService {

    private static final Logger log = LoggerFactory.getLogger(TracingService.class);

    public <T> T wrap(final String spanName, final Supplier<T> step) {
        final long start = System.nanoTime();
        try {
            return step.get();
        } finally {
            log.debug("span {} took {} us", spanName, (System.nanoTime() - start) / 1000);
        }
    }
}
