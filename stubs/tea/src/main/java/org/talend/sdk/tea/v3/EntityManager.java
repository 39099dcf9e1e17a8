// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.talend.sdk.tea.v3.features.FeatureSupport;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaRecordBuilder;
import org.talend.sdk.tea.v3.query.response.TeaResponse;
import org.talend.sdk.tea.v3.tracing.TracingService;

/** Back end of the entity API for one kind of dataset (D) and datastore (C). */
public abstract class EntityManager<D, C> {

    public abstract Class<C> getDatastoreClass();

    public abstract Class<D> getDatasetClass();

    public abstract EntityManager<D, C> setTracingService(TracingService tracingService);

    public abstract FeatureSupport getFeatureSupport();

    public abstract void registerEntityDefinition(EntityDefinition entityDefinition, Supplier<TeaRecordBuilder> recordBuilderSupplier,
            D dataset, C datastore);

    public abstract void unregisterEntityDefinition(EntityDefinition entityDefinition);

    public abstract TeaResponse<TeaRecord> runReadEntityRequest(EntityDefinition entityDefinition, ReadEntityRequest request);

    public abstract TeaResponse<Long> runCountEntitiesRequest(EntityDefinition entityDefinition, CountEntitiesRequest request);

    public abstract TeaResponse<Stream<TeaRecord>> runReadEntitySetRequest(EntityDefinition entityDefinition,
            ReadEntitySetRequest request);
}
