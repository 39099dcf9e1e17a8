/*
 * Configuration of what the input reads: the connection plus one entity set, with the request
 * options the readers take from it. Lombok's @Data generates the accessors the runtime uses. The
 * grid shows the five options one per row, in declaration order.
 */
package org.talend.components.odata.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.http.configuration.Param;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.service.ODataUIService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One entity set of the service, with the Accept header, custom headers and custom URL parameters its requests carry.
 */
@Data
@DataSet(ODataUIService.ODATA_DATASET_NAME)
@GridLayout({
        @GridLayout.Row({ "datastore" }),
        @GridLayout.Row({ "entitySet" }),
        @GridLayout.Row({ "acceptHeader" }),
        @GridLayout.Row({ "headers" }),
        @GridLayout.Row({ "customURLParameters" })
})
public class OdataDataset implements Serializable {

    @Option
    @Documentation("Connection.")
    private OdataDatastore datastore;

    // The list is filled by the ENTITY_NAME_SUGGESTIONS action, which is given the datastore
    // option, so the choices depend on the connection chosen above.
    @Option
    @Suggestable(value = ODataUIService.ENTITY_NAME_SUGGESTIONS, parameters = "datastore")
    @Documentation("Entity set.")
    private String entitySet;

    // The @DefaultValue and the field initializer hold the same text, so a dataset built in the UI
    // and one built in code start alike. Full metadata asks the service to annotate payloads with
    // their types.
    @Option
    @DefaultValue("application/json;odata.metadata=full")
    @Documentation("Accept header of the requests.")
    private String acceptHeader = "application/json;odata.metadata=full";

    /** Mutable: callers add headers (session cookies, tokens) before the requests are made. */
    @Option
    @Documentation("Custom headers.")
    private List<Param> headers = new ArrayList<>();

    // Each entry is appended by its key and value after the standard query options; for example,
    // key $count with value true.
    @Option
    @Documentation("Custom URL parameters, e.g. $count=true.")
    private List<Param> customURLParameters = new ArrayList<>();
}
