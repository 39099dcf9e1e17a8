// Stand-in for the maker's Snowflake write operation base: makes the writer; the totals are summed at the end.
package org.talend.components.snowflake.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.components.api.component.runtime.Result;
import org.talend.components.api.component.runtime.WriteOperation;
import org.talend.components.api.container.RuntimeContainer;

public abstract class SnowflakeWriteOperation implements WriteOperation<Result> {

    private static final long serialVersionUID = 1L;

    private final SnowflakeSink sink;

    public SnowflakeWriteOperation(final SnowflakeSink sink) {
        this.sink = sink;
    }

    @Override
    public void initialize(final RuntimeContainer container) {
        // nothing to prepare
    }

    @Override
    public abstract SnowflakeWriter createWriter(RuntimeContainer container);

    @Override
    public Map<String, Object> finalize(final Iterable<Result> results, final RuntimeContainer container) {
        int total = 0;
        int success = 0;
        int reject = 0;
        for (Result result : results) {
            total += result.getTotalCount();
            success += result.getSuccessCount();
            reject += result.getRejectCount();
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("NB_LINE", total);
        totals.put("NB_SUCCESS", success);
        totals.put("NB_REJECT", reject);
        if (container != null) {
            totals.forEach((k, v) -> container.setComponentData(container.getCurrentComponentId(), k, v));
        }
        return totals;
    }

    @Override
    public SnowflakeSink getSink() {
        return sink;
    }
}
