/*
 * Per-record writer: addData passes the record's map to run in the base class, which adds null for
 * missing parameters and wraps failures in ComponentException. The writes take effect only when
 * commitData commits the group's transaction.
 */
package org.talend.components.neo4j.output.writer;

import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Driver;
import org.talend.components.neo4j.output.Neo4jOutputConfiguration;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;

/**
 * Runs the query once per record, inside the group's transaction.
 */
public class Neo4jBatchDataWriter extends Neo4jAbstractDataWriter {

    public Neo4jBatchDataWriter(final Neo4jService service, final I18n i18n, final Neo4jOutputConfiguration configuration,
            final Set<String> parameterNames, final Driver driver) {
        super(service, i18n, configuration, parameterNames, driver);
    }

    @Override
    public void addData(final Map<String, Object> data) {
        run(data);
    }
}
