/*
 * Builds the JAX-WS port of each namespace version from a WSDL on the test classpath and checks
 * its endpoint address. A WSDL of the other version, or the default location, must fail with
 * WebServiceException.
 */
package com.talbemex.webservices.tck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

class NetSuiteServiceTest {

    /**
     * Endpoint address that both ports are expected to carry in their request context.
     */
    private static final String ADDRESS = "http://localhost:8080/services/NetSuitePort";

    /**
     * getResource returns null when the resource is not on the test classpath.
     */
    private final URL wsdl2019 = getClass().getResource("/netsuite-2019_2.wsdl");

    private final URL wsdl2021 = getClass().getResource("/netsuite-2021_2.wsdl");

    @Test
    void portOf2019() {
        final com.talbemex.webservices.tck.v2019_2.platform.NetSuitePortType port =
                new com.talbemex.webservices.tck.v2019_2.platform.NetSuiteService(wsdl2019).getNetSuitePort();
        // The port proxy is also a BindingProvider, and its request context holds the endpoint
        // address.
        assertEquals(ADDRESS, ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }

    @Test
    void portOf2021() {
        final com.talbemex.webservices.tck.v2021_2.platform.NetSuitePortType port =
                new com.talbemex.webservices.tck.v2021_2.platform.NetSuiteService(wsdl2021).getNetSuitePort();
        assertEquals(ADDRESS, ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }

    @Test
    void wrongVersionOrMissingWsdlFails() {
        // a WSDL of the other version has no service under this namespace
        assertThrows(WebServiceException.class, () -> new com.talbemex.webservices.tck.v2021_2.platform.NetSuiteService(wsdl2019));
        // the default location is a build machine's path
        assertThrows(WebServiceException.class, com.talbemex.webservices.tck.v2019_2.platform.NetSuiteService::new);
    }
}
