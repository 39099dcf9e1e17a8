/*
 * Mirrors the 2019_2 client for the 2021_2 platform namespace, with a different default WSDL path.
 * The static initializer resolves a default WSDL URL, and each constructor forwards a location, a
 * service QName and optional features to javax.xml.ws.Service. getNetSuitePort asks that Service
 * for a NetSuitePortType proxy bound to the NetSuitePort QName. Callers build the service first
 * and then request ports. The constructors without a URL depend on the static WSDL_LOCATION.
 */
package com.talbemex.webservices.tck.v2021_2.platform;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "NetSuiteService", targetNamespace = "urn:platform_2021_2.webservices.talbemex.com", wsdlLocation = "file:/home/jenkins/agent/workspace/ectors-ee_build_maintenance_1.63/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl")
public class NetSuiteService
    extends Service
{

    /**
     * Written once in the static block below. It remains null when the URL string is malformed,
     * and the no-URL constructors hand that null to the superclass.
     */
    public final static URL WSDL_LOCATION;
    /**
     * Default service name for constructors that omit serviceName. It shares the 2021_2 namespace
     * with NetSuitePort and the annotation.
     */
    public final static QName SERVICE = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuiteService");
    public final static QName NetSuitePort = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuitePort");
    static {
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/agent/workspace/ectors-ee_build_maintenance_1.63/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl");
        } catch (MalformedURLException e) {
            // Logging at INFO instead of throwing keeps class loading alive; the failure shows up
            // only as a null WSDL_LOCATION.
            Logger.getLogger(NetSuiteService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/ectors-ee_build_maintenance_1.63/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * Keeps SERVICE, so a WSDL supplied here must still contain that service name in the 2021_2
     * namespace.
     */
    public NetSuiteService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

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
        return super.getPort(NetSuitePort, NetSuitePortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns NetSuitePortType
     */
    @WebEndpoint(name = "NetSuitePort")
    public NetSuitePortType getNetSuitePort(WebServiceFeature... features) {
        // Features given here configure only this proxy. Supported features left out keep their
        // defaults, as the Javadoc above notes.
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
