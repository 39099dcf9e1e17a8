/*
 * Gives the MQL interpreter the datum adapter and datum builder for Talend records. Each is
 * created on first request from the stored RecordBuilderFactory and the same instance is returned
 * on every later call.
 */
package org.talend.components.tckdsl.interpreter.datum;

import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckDatumConfig implements DatumConfig {

    private TckDatumAdapter datumAdapter;

    private TckMqlDatumBuilder mqlDatumBuilder;
    
    private RecordBuilderFactory recordBuilderFactory;

    public TckDatumConfig(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @Override
    public DatumAdapter getDatumAdapter() {
        if (datumAdapter == null) {
            datumAdapter = new TckDatumAdapter(recordBuilderFactory);
        }
        return datumAdapter;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        if (mqlDatumBuilder == null) {
            // Same lazy pattern as the adapter: one TckMqlDatumBuilder per config, sharing the
            // factory with it.
            mqlDatumBuilder = new TckMqlDatumBuilder(recordBuilderFactory);
        }
        return mqlDatumBuilder;
    }

}
