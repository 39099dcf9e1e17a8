package org.talend.components.sap.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.http.configuration.Param;
import org.talend.components.sap.datastore.SapOdataDatastore;
import org.talend.components.sap.datastore.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One entity set of a gateway service: the service (V4: chosen in an API group of the catalog, V2: searched in the
 * catalog) by its URL relative to the root URL, and the headers every request carries.
 */
@Data
@DataSet("SapOdataDataset")
@GridLayout({ @GridLayout.Row("datastore"), @GridLayout.Row("serviceV4"), @GridLayout.Row("serviceV2"),
        @GridLayout.Row("entitySet"), @GridLayout.Row("headers") })
@Documentation("SAP OData dataset.")
public class SapOdataDataset implements Serializable {

    @Option
    @Documentation("Connection.")
    private SapOdataDatastore datastore;

    // Both service blocks start non-null; only the one matching datastore.version is shown.
    @Option
    @ActiveIf(target = "datastore.version", value = "V4")
    @Documentation("V4 service.")
    private ServiceV4 serviceV4 = new ServiceV4();

    @Option
    @ActiveIf(target = "datastore.version", value = "V2")
    @Documentation("V2 service.")
    private ServiceV2 serviceV2 = new ServiceV2();

    // ".." hands the whole dataset to the suggestion, since this field sits directly in it.
    @Option
    @Suggestable(value = "ACTION_SELECT_ENTITY_SET", parameters = { ".." })
    @Documentation("Entity set.")
    private String entitySet;

    /** Mutable: the output adds the session cookie, CSRF token and Content-Type to it. */
    @Option
    @Documentation("Custom headers.")
    private List<Param> headers = new ArrayList<>();

    // Throws NullPointerException without a datastore; with no version set, both isV2 and isV4
    // return false.
    public boolean isV2() {
        return datastore.getVersion() == Version.V2;
    }

    public boolean isV4() {
        return datastore.getVersion() == Version.V4;
    }

    /** A V4 service: its API group (searched in the catalog) and its URL in that group. */
    @Data
    public static class ServiceV4 implements Serializable {

        @Option
        @Documentation("API group search.")
        private ApiGroupSearchCriteria apiGroupSearchCriteria = new ApiGroupSearchCriteria();

        /**
         * Inside ServiceV4, "../.." climbs past serviceV4 to the dataset, so the action sees the
         * datastore and the search criteria.
         */
        @Option
        @Suggestable(value = "ACTION_SEARCH_API_GROUPS", parameters = { "../.." })
        @Documentation("API group id.")
        private String apiGroupId;

        @Option
        @Suggestable(value = "ACTION_SELECT_SERVICE_V4", parameters = { "../.." })
        @Documentation("Service URL, relative to the root URL.")
        private String url;
    }

    /** A V2 service: searched in the catalog, by its URL relative to the root URL. */
    @Data
    public static class ServiceV2 implements Serializable {

        @Option
        @Documentation("Service search.")
        private ServiceSearchCriteria serviceSearchCriteria = new ServiceSearchCriteria();

        @Option
        @Suggestable(value = "ACTION_SEARCH_SERVICES", parameters = { "../.." })
        @Documentation("Service URL, relative to the root URL.")
        private String url;
    }
}
