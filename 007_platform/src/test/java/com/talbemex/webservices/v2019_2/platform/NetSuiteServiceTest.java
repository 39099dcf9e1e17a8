/*
 * Checks that the 2019_2 port built from the test WSDL carries the local endpoint address, and
 * that the no-argument constructor fails with WebServiceException.
 */
package com.talbemex.webservices.v2019_2.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

class NetSuiteServiceTest {

    @Test
    void port() {
        // The port proxy is a BindingProvider whose request context holds the endpoint address.
        final NetSuitePortType port = new NetSuiteService(getClass().getResource("/netsuite-2019_2.wsdl")).getNetSuitePort();
        assertEquals("http://localhost:8080/services/NetSuitePort",
                ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }

    @Test
    void defaultLocationFails() {
        // the default location is a build machine's path
        assertThrows(WebServiceException.class, NetSuiteService::new);
    }
}
