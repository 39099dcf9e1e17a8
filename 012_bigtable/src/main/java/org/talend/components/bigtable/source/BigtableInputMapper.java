/*
 * Entry point of the Bigtable input. The framework builds it with the configuration and services,
 * asks for a size and a split, then calls createWorker to get the BigtableSource that reads the
 * rows. There is no partitioning, so one source reads the whole query. The optional reference
 * connection injected here is the one handed to that source.
 */
package org.talend.components.bigtable.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.json.JsonBuilderFactory;

import org.talend.components.bigtable.common.BigTableConnectionWrapper;
import org.talend.components.bigtable.migration.BigTableRuntimeDatasetMigration;
import org.talend.components.bigtable.service.BigtableService;
import org.talend.components.bigtable.service.I18nMessages;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Configurations stored at a version lower than 2 are passed to BigTableRuntimeDatasetMigration
 * before the constructor receives them.
 */
@Version(value = 2, migrationHandler = BigTableRuntimeDatasetMigration.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "google-bigtable-input")
@PartitionMapper(name = "Input")
@Documentation("Purpose of this class is to create an actual worker.")
public class BigtableInputMapper implements Serializable {

    private final BigtableInputConfiguration configuration;

    private final BigtableService bigtableService;

    private final RecordBuilderFactory recordBuilderFactory;

    private final JsonBuilderFactory jsonBuilderFactory;

    private final I18nMessages i18nMessage;

    /**
     * Set by the framework only when the job uses a reference connection, so it can be null;
     * BigtableSource then creates and closes its own clients.
     */
    @Connection
    private BigTableConnectionWrapper injectedConnection;

    public BigtableInputMapper(
            @Option("configuration") final BigtableInputConfiguration configuration,
            final BigtableService service,
            final RecordBuilderFactory recordBuilderFactory,
            JsonBuilderFactory jsonBuilderFactory,
            final I18nMessages i18nMessage
    ) {
        this.configuration = configuration;
        this.bigtableService = service;
        this.recordBuilderFactory = recordBuilderFactory;
        this.i18nMessage = i18nMessage;
        this.jsonBuilderFactory = jsonBuilderFactory;
    }

    @Assessor
    public long estimateSize() {
        // no real size estimation, a fixed value is returned
        return 1L;
    }

    /**
     * The requested bundle count is ignored, and returning this same instance carries the injected
     * connection through to the worker.
     */
    @Split
    public List<BigtableInputMapper> split(@PartitionSize final long bundles) {
        // no splitting: a single partition covering the whole input
        return Collections.singletonList(this);
    }

    @Emitter
    public BigtableSource createWorker() {
        // The connection is read at this moment, so it must already be injected; each call builds
        // a new, independent source.
        return new BigtableSource(configuration, bigtableService, recordBuilderFactory, jsonBuilderFactory,
                injectedConnection, i18nMessage);
    }
}
