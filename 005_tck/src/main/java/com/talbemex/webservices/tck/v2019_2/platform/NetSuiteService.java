/*
 * JAX-WS client entry point for the 2019_2 platform release: a Service subclass that fixes the
 * service and port qualified names in that release's namespace and sets a default WSDL location
 * once, at class load. The constructors forward to Service, using either these defaults or a
 * caller-supplied location, service name and features. The two getter methods then ask the base
 * class for a typed proxy for the one port. Java runs the static block before any constructor can
 * read WSDL_LOCATION.
 */
package com.talbemex.webservices.tck.v2019_2.platform;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "NetSuiteService",
                  targetNamespace = "urn:platform_2019_2.webservices.talbemex.com",
                  wsdlLocation = "file:/home/jenkins/agent/workspace/ectors_ee_build_maintenance_1.61/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl")
public class NetSuiteService
    extends Service
{

    /**
     * Assigned once in the static block, and left null when the built-in location string fails to
     * parse as a URL.
     */
    public final static URL WSDL_LOCATION;
    /**
     * Passed to the base constructor, which looks up a service element of this name in the WSDL.
     */
    public final static QName SERVICE = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuiteService");
    /**
     * Port name handed to getPort; it shares the service's namespace so both resolve in the same
     * WSDL.
     */
    public final static QName NetSuitePort = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuitePort");
    static {
        // Starting from null lets the catch path fall through to the single final assignment
        // below.
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/agent/workspace/ectors_ee_build_maintenance_1.61/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO and not rethrown, so class loading still
            // completes.
            Logger.getLogger(NetSuiteService.class.getName()).log(
                Level.INFO, 
                "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/ectors_ee_build_maintenance_1.61/netsuite/src/main/resources/wsdl/2019.2/netsuite.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public NetSuiteService(URL wsdlLocation) {
        // Keeps the fixed service name but reads the WSDL from the caller's location.
        super(wsdlLocation, SERVICE);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public NetSuiteService() {
        // Depends entirely on the static defaults, including a possibly null WSDL_LOCATION.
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
        // The base class builds a proxy implementing the port interface for the NetSuitePort name,
        // with default features.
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
        // Same lookup as above; the given features apply only to the proxy returned here.
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
