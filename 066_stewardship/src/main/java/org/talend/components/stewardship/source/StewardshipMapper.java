package org.talend.components.stewardship.source;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;

import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.stewardship.service.ParamService;
import org.talend.components.stewardship.service.StewardshipI18n;
import org.talend.components.stewardship.service.Validator;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "Input")
@PartitionMapper(name = "Input")
@Documentation("Reads records from Data Stewardship for review and processing.")
@AllArgsConstructor
public class StewardshipMapper implements Serializable {

    private final StewardshipInputConfiguration configuration;

    private final HTTPClientService client;

    private final RecordBuilderService recordBuilder;

    private final I18n i18n;

    private final StewardshipI18n dsI18n;

    private final ParamService paramService;

    private final Validator validator;

    private final StewardshipInputService inputService;

    /**
     * Returns the partition size of this input. In our case we have only one job to do.
     *
     * @return the size for this input.
     */
    @Assessor
    public long estimateSize() {
        // A constant size of 1, because this input is never split.
        return 1L;
    }

    /**
     * Split this configuration into multiple if needed for load balancing. No further configuration is needed here.
     *
     * @param bundles computed size, not needed here.
     * @return the current instance wrapped into a list.
     */
    @Split
    public List<StewardshipMapper> split(@PartitionSize final long bundles) {
        // The configuration is never divided; a single worker reads every page in order, which
        // keeps the next-link paging sequential.
        return Collections.singletonList(this);
    }

    @Emitter
    public StewardshipInput createWorker() {
        // Each worker gets its own StewardshipInput, so the list of pending consumed ids is not
        // shared between workers.
        return new StewardshipInput(configuration, client, recordBuilder, i18n, dsI18n, paramService, validator, inputService);
    }
}
