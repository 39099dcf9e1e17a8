/*
 * Adapts SAP OData configuration into the generic OData dataset and datastore types and hands
 * client creation and metadata reading to the injected ODataService. The datastore is converted
 * first; the dataset conversion then overwrites its root URL with the root plus the selected
 * service path.
 */
package org.talend.components.sap.service;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.commons.api.edm.Edm;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.odata.dataset.OdataDataset;
import org.talend.components.odata.datastore.OdataDatastore;
import org.talend.components.odata.service.ODataService;
import org.talend.components.sap.dataset.SapOdataDataset;
import org.talend.components.sap.datastore.SapOdataDatastore;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class SapOdataService extends BaseService {

    @Service
    private ODataService service;

    /**
     * The root URL is plain concatenation with no separator added, e.g. root "R" and service URL
     * "/S" give "R/S".
     */
    public static OdataDataset convertDataset(SapOdataDataset source) {
        OdataDataset target = new OdataDataset();
        target.setAcceptHeader("application/json;odata.metadata=minimal");
        target.setDatastore(convertDatastore(source.getDatastore()));
        target.setEntitySet(source.getEntitySet());
        target.setHeaders(source.getHeaders());
        String serviceUrl;
        // The V4 flag decides which service configuration supplies the path; the other one is
        // ignored.
        if (source.isV4()) {
            serviceUrl = source.getServiceV4().getUrl();
        } else {
            serviceUrl = source.getServiceV2().getUrl();
        }
        // Without a service URL, the target keeps the bare root URL set by convertDatastore.
        if (serviceUrl != null) {
            String url = source.getDatastore().getRootUrl() + serviceUrl;
            target.getDatastore().setRootUrl(url);
        }
        return target;
    }

    /**
     * Authentication is always Basic, built from the source's basic credentials; the remaining
     * connection settings are copied field by field.
     */
    public static OdataDatastore convertDatastore(SapOdataDatastore source) {
        Authentication authentication = new Authentication();
        authentication.setBasic(source.getBasicAuth());
        authentication.setType(Authorization.AuthorizationType.Basic);
        OdataDatastore target = new OdataDatastore();
        target.setAuthentication(authentication);
        target.setConnectionTimeout(source.getConnectionTimeout());
        target.setProxyConfig(source.getProxyConfig());
        target.setReceiveTimeout(source.getReceiveTimeout());
        target.setRootUrl(source.getRootUrl());
        target.setUseProxy(source.isUseProxy());
        return target;
    }

    /**
     * The client gets the bare root URL, with no service path appended.
     */
    public ODataClient createClient(SapOdataDatastore datastore) {
        return service.createClient(convertDatastore(datastore));
    }

    /**
     * Converting the whole dataset, not only its datastore, makes the metadata request use the
     * root URL extended by the selected service path.
     */
    public Edm readEdm(SapOdataDataset dataset) {
        OdataDatastore datastore = SapOdataService.convertDataset(dataset).getDatastore();
        return service.readEdm(datastore);
    }

}
