/*
 * Builds JAX-WS client proxies for the NetSuitePort endpoint in the 2019.2 platform namespace. A
 * static block resolves a fixed WSDL file location once, at class load. The no-argument and
 * features-only constructors bind to that location and SERVICE, while the others take a
 * caller-supplied WSDL URL. Callers then obtain proxies through getNetSuitePort.
 */
package com.talbemex.webservices.tck.v2019_2.platform;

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

@WebServiceClient(name = "NetSuiteService", wsdlLocation = "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl", targetNamespace = "urn:platform_2019_2.webservices.talbemex.com")
public class NetSuiteService
    extends Service
{

    /**
     * Assigned once by the static block below, and left null if the fixed location cannot become a
     * URL.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuiteService");
    /**
     * Port name passed to getPort by both getNetSuitePort overloads, and it shares its namespace
     * with SERVICE.
     */
    public final static QName NetSuitePort = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuitePort");
    static {
        URL url = null;
        try {
            url = URI.create("file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl").toURL();
        } catch (MalformedURLException e) {
            // A MalformedURLException is only logged at INFO, so class loading still completes.
            Logger.getLogger(NetSuiteService.class.getName()).log(Level.INFO,
                "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.70/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public NetSuiteService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Reads WSDL_LOCATION, so it depends on the static block having produced a URL.
     */
    public NetSuiteService() {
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
        // The base Service builds a NetSuitePortType proxy bound to the NetSuitePort port, with
        // every feature at its default.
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
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
