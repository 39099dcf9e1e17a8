/*
 * Provides the same proxy factory as the 2019_2 class, but for the 2021_2 namespace and its own
 * WSDL path. WSDL_LOCATION is computed once at class load. Constructors pass either that default
 * or a caller's URL to Service, with SERVICE unless a name is given. The two getNetSuitePort
 * overloads differ only in whether WebServiceFeature settings are applied to the proxy.
 */
package com.talbemex.webservices.tck.v2021_2.platform;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "NetSuiteService", targetNamespace = "urn:platform_2021_2.webservices.talbemex.com", wsdlLocation = "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.69/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl")
public class NetSuiteService
    extends Service
{

    /**
     * Stays null when the URL conversion fails, and that null then reaches Service through the
     * no-URL constructors.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuiteService");
    /**
     * Namespaced with 2021_2, so proxies from this class cannot be mixed with those from the
     * 2019_2 class.
     */
    public final static QName NetSuitePort = new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuitePort");

    static {
        URL url = null;
        try {
            // Converting through URI.create, then toURL, yields a file URL; bad syntax throws an
            // unchecked exception that is not caught here.
            url = URI.create("file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.69/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl").toURL();
        } catch (MalformedURLException e) {
            // Logging instead of rethrowing keeps class initialization alive.
            java.util.logging.Logger.getLogger(NetSuiteService.class.getName()).log(java.util.logging.Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.69/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl");
        }
        // Single assignment after the try keeps the final field's definite-assignment rule
        // satisfied.
        WSDL_LOCATION = url;
    }

    public NetSuiteService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public NetSuiteService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public NetSuiteService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * Uses the default WSDL and service name while passing the features on to Service.
     */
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
     *     A list of {@link WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns NetSuitePortType
     */
    @WebEndpoint(name = "NetSuitePort")
    public NetSuitePortType getNetSuitePort(WebServiceFeature... features) {
        // Same port lookup as the no-argument overload, with the given features applied to the
        // returned proxy.
        return super.getPort(NetSuitePort, NetSuitePortType.class, features);
    }

}
