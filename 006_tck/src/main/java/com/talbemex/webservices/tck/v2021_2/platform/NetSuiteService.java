/*
 * Builds JAX-WS client proxies for the NetSuitePort endpoint in the 2021.2 platform namespace. A
 * static block turns a fixed WSDL file location into WSDL_LOCATION once, when the class loads. The
 * no-argument and features-only constructors pair that URL with SERVICE, while the other
 * constructors accept the caller's own WSDL URL and optionally a service name. Callers get proxies
 * from either getNetSuitePort overload.
 */
package com.talbemex.webservices.tck.v2021_2.platform;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

@WebServiceClient(name = "NetSuiteService", wsdlLocation = "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl", targetNamespace = "urn:platform_2021_2.webservices.talbemex.com")
public class NetSuiteService
    extends Service
{

    /**
     * Final and set only in the static block. It is null when URL conversion of the fixed location
     * fails.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuiteService");
    public final static QName NetSuitePort = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuitePort");
    static {
        URL url = null;
        try {
            // URI.create parses the string first, and toURL then yields the file URL.
            url = URI.create("file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl").toURL();
        } catch (MalformedURLException e) {
            // Failure is logged rather than thrown, so the class stays usable with caller-supplied
            // WSDL URLs.
            Logger.getLogger(NetSuiteService.class.getName()).log(Level.INFO,
                "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public NetSuiteService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public NetSuiteService() {
        // Falls back to the class-wide WSDL_LOCATION and SERVICE.
        super(WSDL_LOCATION, SERVICE);
    }

    public NetSuiteService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public NetSuiteService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns NetSuitePortType
     */
    @WebEndpoint(name = "NetSuitePort")
    public NetSuitePortType getNetSuitePort() {
        return super.getPort(NetSuitePort, NetSuitePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns NetSuitePortType
     */
    @WebEndpoint(name = "NetSuitePort")
    public NetSuitePortType getNetSuitePort(WebServiceFeature... features) {
        // The same lookup as the overload above, but the given features configure the returned
        // proxy.
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
