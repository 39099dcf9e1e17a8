/*
 * Builds JAX-WS clients for one SOAP service by handing a WSDL location, a service QName and
 * optional features to javax.xml.ws.Service. Constructors that take no URL fall back to
 * WSDL_LOCATION, which the static block resolves once at class load. The getter methods then ask
 * the base class for a typed proxy bound to the NetSuitePort QName.
 */
package com.talbemex.webservices.v2019_2.platform;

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
                  wsdlLocation = "file:/home/jenkins/agent/workspace/components_build_maintenance_8.0/components/components-netsuite/components-netsuite-runtime_2019_2/src/main/resources/wsdl/2019.2/netsuite.wsdl",
                  targetNamespace = "urn:platform_2019_2.webservices.talbemex.com") 
public class NetSuiteService extends Service {

    /**
     * Null when the built-in URL fails to parse, in which case the no-URL constructors pass null
     * to the base class.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuiteService");
    /**
     * Shares the service's namespace; getNetSuitePort passes it to getPort to pick the port.
     */
    public final static QName NetSuitePort = new QName("urn:platform_2019_2.webservices.talbemex.com", "NetSuitePort");
    
    static {
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/agent/workspace/components_build_maintenance_8.0/components/components-netsuite/components-netsuite-runtime_2019_2/src/main/resources/wsdl/2019.2/netsuite.wsdl");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO, so class loading still succeeds and url stays
            // null.
            Logger.getLogger(NetSuiteService.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/components_build_maintenance_8.0/components/components-netsuite/components-netsuite-runtime_2019_2/src/main/resources/wsdl/2019.2/netsuite.wsdl");
        }
        // Assigned after the try so the final field is set exactly once on both the success and
        // failure paths.
        WSDL_LOCATION = url;
    }

    public NetSuiteService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * The given service name replaces SERVICE, so it must name a service declared in the WSDL.
     */
    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public NetSuiteService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public NetSuiteService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    /**
     * Keeps the fixed SERVICE name and swaps only the WSDL location.
     */
    public NetSuiteService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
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
        // These features apply to the returned proxy; unlisted supported features keep their
        // defaults.
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
