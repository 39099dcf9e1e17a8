/*
 * Exposes the task reader to the component framework as one partition that is never split. The
 * framework injects the configuration, service and record builder factory. estimateSize reports a
 * fixed size of 1, split returns this same mapper, and createWorker builds one DSInputSource from
 * the three injected objects, so that single source does all the reading.
 */
package org.talend.components.datastewardship.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.talend.components.datastewardship.migration.CampaignConfigurationMigration;
import org.talend.components.datastewardship.service.DSService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@PartitionMapper(name = "DSInputMapper")
@Icon(value = Icon.IconType.CUSTOM, custom = "DataStewardship-connector")
@Version(value = 2 , migrationHandler = CampaignConfigurationMigration.class)
@Documentation("Query tasks from the TDS database.")
public class DSInputMapper implements Serializable {

    private final DSInputMapperConfiguration configuration;

    private final DSService service;

    private final RecordBuilderFactory recordBuilderFactory;

    public DSInputMapper(@Option("configuration") final DSInputMapperConfiguration configuration,
            final DSService service, final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.service = service;
        this.recordBuilderFactory = recordBuilderFactory;
  }

    @Assessor
    public long estimateSize() {
        return 1;
    }

    /**
     * Splitting is not supported: for any bundles value, such as 4, the list holds only this
     * mapper, so one worker reads every page.
     */
    @Split
    public List<DSInputMapper> split(@PartitionSize final long bundles) {
        return Collections.singletonList(this);
    }

    /**
     * The source's constructor fetches the campaign type and builds the query parameters through
     * the client, so a failure there surfaces when this is called.
     */
    @Emitter
    public DSInputSource createWorker() {
        return new DSInputSource(configuration, service, recordBuilderFactory);
    }

}
