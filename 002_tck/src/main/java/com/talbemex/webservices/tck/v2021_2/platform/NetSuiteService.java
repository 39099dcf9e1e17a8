/*
 * Client-side JAX-WS service binding for this package's platform namespace, built the same way as
 * its sibling in the other version package. A static block resolves a default WSDL URL once.
 * Constructors choose between that default and caller-supplied values for the WSDL URL, service
 * QName and features. The port getters return typed proxies from Service.getPort.
 */
package com.talbemex.webservices.tck.v2021_2.platform;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "NetSuiteService",
    targetNamespace = "urn:platform_2021_2.webservices.talbemex.com",
    wsdlLocation = "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.64/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl")
public class NetSuiteService extends Service {

  /**
   * Written once by the static block, and null when the URL could not be built.
   */
  public static final URL WSDL_LOCATION;

  /**
   * The service name used by the no-argument, URL-only and feature-only constructors.
   */
  public static final QName SERVICE =
      new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuiteService");

  public static final QName NetSuitePort =
      new QName("urn:platform_2021_2.webservices.talbemex.com", "NetSuitePort");

  static {
    // Staged in a local so the final field is assigned exactly once, after the try/catch.
    URL url = null;
    try {
      url = new URL("file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1.64/netsuite"
          + "/src/main/resources/wsdl/2021.2/netsuite.wsdl");
    } catch (MalformedURLException e) {
      // The exception is logged rather than rethrown, so a bad literal leaves the default location
      // null instead of failing class loading.
      Logger.getLogger(NetSuiteService.class.getName())
          .log(java.util.logging.Level.INFO, "Can not initialize the default wsdl from "
                  + "{0}", "file:/home/jenkins/agent/workspace/s-ee_build-prod_maintenance_1" +
              ".64/netsuite/src/main/resources/wsdl/2021.2/netsuite.wsdl");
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
    super(WSDL_LOCATION, SERVICE);
  }

  /**
   * @return returns NetSuitePortType
   */
  @WebEndpoint(name = "NetSuitePort")
  public NetSuitePortType getNetSuitePort() {
    // Returns a proxy for the port interface under the port QName constant.
    return super.getPort(NetSuitePort, NetSuitePortType.class);
  }

  /**
   * @param features A list of {@link WebServiceFeature} to configure on the proxy.  Supported
   *     features not in the <code>features</code> parameter will have their default values.
   * @return returns NetSuitePortType
   */
  @WebEndpoint(name = "NetSuitePort")
  public NetSuitePortType getNetSuitePort(WebServiceFeature... features) {
    // The varargs features apply only to this proxy and may be empty.
    return super.getPort(NetSuitePort, NetSuitePortType.class, features);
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

}
