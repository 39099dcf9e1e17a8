/*
 * Serves datasets that name a table: each request uses the dataset's table name as the SQL source
 * for the base class's shared run methods. Registration first checks that the dataset's column
 * list, when given, names exactly the fields of the definition's schema.
 */
package org.talend.components.jdbc.ee.tea;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.dataset.TableNameDataset;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.components.jdbc.ee.tea.jdbcSource.JdbcSourceTeaService;
import org.talend.components.jdbc.ee.tea.sql.source.TableName;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.TeaSchema;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaRecordBuilder;
import org.talend.sdk.tea.v3.query.response.TeaResponse;
import org.talend.sdk.tea.v3.tracing.TracingService;

@Service
public class JdbcTableNameEntityManager extends JdbcEntityManager<TableNameDataset> {

    private static final Logger log = LoggerFactory.getLogger(JdbcTableNameEntityManager.class);

    /**
     * Returned by getJdbcSourceTeaService, from which the base class builds pools and reads the
     * fetch size.
     */
    @Service
    private JdbcSourceTeaService jdbcSourceTeaService;

    /**
     * Sets the service and tracing at construction, so requests can run without further setup.
     */
    JdbcTableNameEntityManager(final JdbcSourceTeaService jdbcSourceTeaService, final TracingService tracingService) {
        this.jdbcSourceTeaService = jdbcSourceTeaService;
        setTracingService(tracingService);
    }

    /**
     * The check runs before super, so a mismatched definition is never stored and no pool is
     * created for it.
     */
    @Override
    public synchronized void registerEntityDefinition(final EntityDefinition entityDefinition,
            final Supplier<TeaRecordBuilder> recordBuilderSupplier,
            final TableNameDataset dataset,
            final JdbcConnection jdbcConnection) {
        assertDatasetAndSchemaMatch(entityDefinition.getSchema(), dataset.getListColumns());
        super.registerEntityDefinition(entityDefinition, recordBuilderSupplier, dataset, jdbcConnection);
    }

    /**
     * A null column list skips the check. Both sides are compared as sets, so order and duplicates
     * do not matter. Example: columns [id, name, id] against schema fields {id, name} pass, while
     * [id] against {id, name} throws IllegalStateException. An empty list passes only against a
     * schema with no entries.
     */
    private void assertDatasetAndSchemaMatch(final TeaSchema schema, final List<String> listColumns) {
        if (listColumns == null)
            return;
        HashSet<String> listColumnSet = new HashSet<>(listColumns);
        Set<String> schemaEntryNameSet = schema.getEntries().keySet();
        if (!schemaEntryNameSet.equals(listColumnSet))
            throw new IllegalStateException(
                    "EntityDefinition schema and Dataset listColumns do not contain the same fields");
    }

    @Override
    public JdbcSourceTeaService getJdbcSourceTeaService() {
        return jdbcSourceTeaService;
    }

    @Override
    public Class<TableNameDataset> getDatasetClass() {
        return TableNameDataset.class;
    }

    @Override
    public TeaResponse<TeaRecord> runReadEntityRequest(final EntityDefinition entityDefinition,
            final ReadEntityRequest request) {
        return runReadEntityRequest(entityDefinition, request, entityDefinitionToTable(entityDefinition));
    }

    @Override
    public TeaResponse<Long> runCountEntitiesRequest(final EntityDefinition entityDefinition,
            final CountEntitiesRequest request) {
        return runCountEntitiesRequest(entityDefinition, request, entityDefinitionToTable(entityDefinition));
    }

    @Override
    public TeaResponse<Stream<TeaRecord>> runReadEntitySetRequest(
            final EntityDefinition entityDefinition,
            final ReadEntitySetRequest request) {
        return runReadEntitySetRequest(entityDefinition, request, entityDefinitionToTable(entityDefinition));
    }

    /**
     * Built per request from the registered dataset; an unregistered definition throws
     * EntityNotRegisteredServerError here.
     */
    TableName entityDefinitionToTable(final EntityDefinition entityDefinition) {
        EntityDefinitionDetails<TableNameDataset> entityDetails = getEntityDefinitionDetails(entityDefinition);
        TableNameDataset dataset = entityDetails.getDataset();
        return TableName.from(dataset.getTableName(), entityDefinition);
    }

    /**
     * Leaves the service and tracing to be filled in by injection or setTracingService.
     */
    protected JdbcTableNameEntityManager() {
    }
}
