/*
 * Sets up the input as a single partition and does not run any query itself. The size estimate is
 * fixed at 1, and split returns this same mapper whatever bundle size is requested. createWorker
 * builds a Neo4jInputSource with the same configuration, services and optional connection.
 */
package org.talend.components.neo4j.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.neo4j.driver.Driver;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;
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

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "neo4j-input")
@PartitionMapper(name = "Input")
@Documentation("Reads nodes and relationships from a Neo4j graph database using Cypher queries.")
public class Neo4jInputMapper implements Serializable {

    private final I18n i18n;
    private final Neo4jMapperConfiguration configuration;
    private final Neo4jService service;
    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Optional connection, passed on to the worker.
     */
    @Connection
    private transient Driver conn;

    public Neo4jInputMapper(@Option("configuration") final Neo4jMapperConfiguration configuration, final Neo4jService service,
                            final RecordBuilderFactory recordBuilderFactory, final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
        this.i18n = i18n;
    }

    @Assessor
    public long estimateSize() {
        // A constant estimate gives the runtime no size to split by.
        return 1L;
    }

    @Split
    public List<Neo4jInputMapper> split(@PartitionSize final long bundles) {
        // Query execution is not split; a single partition is used.
        return Collections.singletonList(this);
    }

    @Emitter
    public Neo4jInputSource createWorker() {
        // Each call builds a new source object, and the mapper itself opens no driver.
        return new Neo4jInputSource(configuration, service, recordBuilderFactory, i18n, conn);
    }
}
