/*
 * Builds, once at class load, a sorted read-only list of the API object type names the connector
 * offers and hands it out through a static getter. The static block asks SoapReflectionService for
 * the subtypes of APIObject, reduces each to its simple class name and keeps only names found in
 * HARDCODED_FILTER, so a filter name with no matching subtype never appears.
 */
package org.talend.components.salesforce.marketing.common;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableSet;
import static lombok.AccessLevel.PRIVATE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.talend.components.salesforce.marketing.generated.APIObject;
import org.talend.components.salesforce.marketing.service.soap.SoapReflectionService;

/**
 * The class represents a list of supported API objects.
 */
@NoArgsConstructor(access = PRIVATE)
public class SupportedAPIObjects {

    /**
     * Set only in the static block below, which runs after HARDCODED_FILTER is initialised because
     * static initialisers run in source order; moving the block above the filter would make it see
     * null.
     */
    private static final List<String> SUPPORTED_API_OBJECTS;

    /**
     * Objects supported by the connector.
     */
    public static final Set<String> HARDCODED_FILTER = unmodifiableSet(new HashSet<>(asList(
            "Email",
            "EmailSendDefinition",
            "Subscriber",
            "List",
            "DataExtension"))
    );

    static {
        // only the API object subtypes listed in HARDCODED_FILTER, sorted by name
        SUPPORTED_API_OBJECTS = unmodifiableList(
                SoapReflectionService.getSubtypesOb(APIObject.class)
                        .stream()
                        .map(SoapReflectionService::getSimpleClassName)
                        .filter(HARDCODED_FILTER::contains)
                        .sorted()
                        .collect(Collectors.toList()));
    }

    /**
     * Returns the same unmodifiable list on every call, so any attempt by a caller to change it
     * throws UnsupportedOperationException.
     */
    public static List<String> getSupportedApiObjects() {
        return SUPPORTED_API_OBJECTS;
    }
}
