/*
 * Serves datasets defined by a SQL query: on each request the dataset's query is wrapped as a
 * subquery under the fixed alias "tableAlias" and passed as the SQL source to the base class's
 * shared run methods.
 */
package org.talend.components.jdbc.ee.tea;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.dataset.SqlQueryDataset;
import org.talend.components.jdbc.ee.tea.jdbcSource.JdbcSourceTeaService;
import org.talend.components.jdbc.ee.tea.sql.source.SubQuery;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaResponse;
import org.talend.sdk.tea.v3.tracing.TracingService;

@Service
public class JdbcQueryEntityManager extends JdbcEntityManager<SqlQueryDataset> {

    private static final Logger log = LoggerFactory.getLogger(JdbcQueryEntityManager.class);

    /**
     * Set either by injection or by the package-private constructor; the base class obtains it
     * through getJdbcSourceTeaService.
     */
    @Service
    private JdbcSourceTeaService jdbcSourceTeaService;

    /**
     * Sets both collaborators at construction, so requests can run without further setup.
     */
    JdbcQueryEntityManager(final JdbcSourceTeaService jdbcSourceTeaService, final TracingService tracingService) {
        this.jdbcSourceTeaService = jdbcSourceTeaService;
        setTracingService(tracingService);
    }

    @Override
    protected JdbcSourceTeaService getJdbcSourceTeaService() {
        return jdbcSourceTeaService;
    }

    @Override
    public Class<SqlQueryDataset> getDatasetClass() {
        return SqlQueryDataset.class;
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
     * Rebuilt on every request from the registered dataset, so re-registering a definition changes
     * the query used next. An unregistered definition throws EntityNotRegisteredServerError here.
     */
    SubQuery entityDefinitionToTable(final EntityDefinition entityDefinition) {
        EntityDefinitionDetails<SqlQueryDataset> entityDetails = getEntityDefinitionDetails(entityDefinition);
        SqlQueryDataset dataset = entityDetails.getDataset();
        return SubQuery.from(dataset.getSqlQuery(), "tableAlias",
                entityDefinition);
    }

    /**
     * Leaves the service and tracing to be filled in by injection or setTracingService.
     */
    protected JdbcQueryEntityManager() {
    }

}
