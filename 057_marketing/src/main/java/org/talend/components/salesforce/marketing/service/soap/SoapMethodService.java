/*
 * Runs metadata queries against the SOAP API over connections from SoapConnectionService. version
 * returns the service version info. describe returns the property definitions of an object type
 * and caches them per object type and credential. retrievableProperties prefers the static table
 * in SupportedRetrievableProperties and falls back to describe, keeping only the retrievable
 * properties, each as a name and data type pair.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.salesforce.marketing.common.SupportedRetrievableProperties;
import org.talend.components.salesforce.marketing.datastore.SFMDatastore;
import org.talend.components.salesforce.marketing.generated.ArrayOfObjectDefinitionRequest;
import org.talend.components.salesforce.marketing.generated.DefinitionRequestMsg;
import org.talend.components.salesforce.marketing.generated.DefinitionResponseMsg;
import org.talend.components.salesforce.marketing.generated.ObjectDefinitionRequest;
import org.talend.components.salesforce.marketing.generated.PropertyDefinition;
import org.talend.components.salesforce.marketing.generated.VersionInfoRequestMsg;
import org.talend.components.salesforce.marketing.generated.VersionInfoResponse;
import org.talend.components.salesforce.marketing.generated.VersionInfoResponseMsg;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;

@Slf4j
@Service
public class SoapMethodService extends BaseService {

    @Service
    private SoapReflectionService reflectionService;

    @Service
    private SoapConnectionService connectionService;

    @Service
    private LocalCache cache;

    @Service
    private I18n i18n;

    /**
     * Opens a new authenticated connection for every call.
     */
    public VersionInfoResponse version(final SFMDatastore datastore) {
        final SFMSoapEx soap = connectionService.getConnection(datastore);
        final VersionInfoRequestMsg versionInfoRequestMsg = new VersionInfoRequestMsg();
        final VersionInfoResponseMsg versionInfoResponseMsg = soap.versionInfo(versionInfoRequestMsg);
        return versionInfoResponseMsg.getVersionInfo();
    }

    public List<Pair<String, String>> retrievableProperties(final SFMDatastore datastore, final String objectType) {
        final SFMSoapEx soap = connectionService.getConnection(datastore);
        return retrievableProperties(soap, objectType);
    }

    /**
     * Optional.of needs getRetrievableProperties to return a non-null list. An empty list counts
     * as "not known statically" and triggers a describe call. In that case each retrievable
     * property becomes a pair of its name and its data type, the data type passed through
     * getCorrectedValue.
     */
    public List<Pair<String, String>> retrievableProperties(final SFMSoapEx soap, final String objectType) {
        return Optional
                .of(SupportedRetrievableProperties.getRetrievableProperties(objectType))
                .filter(it -> !it.isEmpty())
                .orElseGet(() -> describe(soap, objectType)
                        .stream()
                        .filter(PropertyDefinition::getIsRetrievable)
                        .map(it -> Pair.of(
                        it.getName(),
                        SupportedRetrievableProperties.getCorrectedValue(it.getName(), it.getDataType()))
                ).collect(Collectors.toList()));
    }

    /**
     * The cache is keyed by describe key, so a repeated describe of the same object type with the
     * same credential skips the SOAP round trip. The raw List type forces the unchecked cast.
     */
    public List<PropertyDefinition> describe(final SFMSoapEx connection, final String objectType) {
        return (List<PropertyDefinition>) cache.computeIfAbsent(
                List.class,
                calcDescribeKey(connection, objectType),
                () -> describe0(connection, objectType));
    }

    /**
     * The key includes the credential identity, so different clients or users do not share
     * describe results. For example, object type "Email" with client id "abc" gives
     * "Describe:Email:abc"; in username mode the username takes the place of the client id.
     */
    private static String calcDescribeKey(final SFMSoapEx connection, final String objectType) {
        final String anchorValue = connection.getDatastore().getAuthMode() == SFMDatastore.AuthMode.ACCESS_TOKEN
                ? connection.getDatastore().getAccessToken().getClientId()
                : connection.getDatastore().getUsernameToken().getUsername();
        return String.format("Describe:%s:%s", objectType, anchorValue);
    }

    private List<PropertyDefinition> describe0(final SFMSoapEx soap, final String objectType) {
        final ObjectDefinitionRequest definitionRequest = new ObjectDefinitionRequest();
        definitionRequest.setObjectType(objectType);
        final ArrayOfObjectDefinitionRequest describeRequests = new ArrayOfObjectDefinitionRequest();
        describeRequests.getObjectDefinitionRequest().add(definitionRequest);
        final DefinitionRequestMsg requestMsg = new DefinitionRequestMsg();
        requestMsg.setDescribeRequests(describeRequests);

        final DefinitionResponseMsg response = soap.describe(requestMsg);
        // An unknown or undescribable type produces no definitions. In that case a warning is
        // logged and an empty list is returned instead of failing.
        if (response.getObjectDefinition().isEmpty()) {
            log.warn(i18n.warnCantDescribeObject(objectType));
            return Collections.emptyList();
        }
        // The request holds exactly one ObjectDefinitionRequest, so only the first definition in
        // the response is read.
        return response.getObjectDefinition().get(0).getProperties();
    }
}
