// Stand-in for the maker's Snowflake load result listener: counts submitted, loaded and rejected rows and keeps
// the reject records (of the output settings' reject schema).
package org.talend.components.snowflake.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.snowflake.client.loader.LoadResultListener;
import net.snowflake.client.loader.LoadingError;
import net.snowflake.client.loader.Operation;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;

public class SnowflakeResultListener implements LoadResultListener {

    protected final TSnowflakeOutputProperties properties;

    public final List<IndexedRecord> errors = new ArrayList<>();

    /** Rows written by the load operations. */
    public final AtomicInteger counter = new AtomicInteger();

    private final AtomicInteger submittedRowCount = new AtomicInteger();

    private final AtomicInteger errorCount = new AtomicInteger();

    private final AtomicInteger errorRecordCount = new AtomicInteger();

    public SnowflakeResultListener(final TSnowflakeOutputProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean needSuccessRecords() {
        return false;
    }

    @Override
    public void recordProvided(final Operation operation, final Object[] record) {
        // success rows are not kept
    }

    @Override
    public void addProcessedRecordCount(final Operation operation, final int count) {
        // only operation counts are kept
    }

    @Override
    public void addOperationRecordCount(final Operation operation, final int count) {
        counter.addAndGet(count);
    }

    @Override
    public boolean needErrors() {
        return properties != null;
    }

    @Override
    public void addError(final LoadingError error) {
        Schema schema = properties.schemaReject.schema.getValue();
        IndexedRecord reject = new GenericData.Record(schema);
        reject.put(schema.getField("errorMessage").pos(), error.getProperty(LoadingError.ErrorProperty.ERROR));
        errors.add(reject);
    }

    @Override
    public boolean throwOnError() {
        return properties != null && Boolean.TRUE.equals(properties.dieOnError.getValue());
    }

    @Override
    public void addErrorCount(final int count) {
        errorCount.addAndGet(count);
    }

    @Override
    public void resetErrorCount() {
        errorCount.set(0);
    }

    @Override
    public int getErrorCount() {
        return errorCount.get();
    }

    @Override
    public void addErrorRecordCount(final int count) {
        errorRecordCount.addAndGet(count);
    }

    @Override
    public void resetErrorRecordCount() {
        errorRecordCount.set(0);
    }

    @Override
    public int getErrorRecordCount() {
        return errorRecordCount.get();
    }

    @Override
    public void resetSubmittedRowCount() {
        submittedRowCount.set(0);
    }

    @Override
    public void addSubmittedRowCount(final int count) {
        submittedRowCount.addAndGet(count);
    }

    @Override
    public int getSubmittedRowCount() {
        return submittedRowCount.get();
    }
}
