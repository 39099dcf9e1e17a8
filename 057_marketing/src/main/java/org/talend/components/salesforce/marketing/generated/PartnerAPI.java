// Client type of the Marketing Cloud SOAP API (partner API): the service, whose one port is SFMSoap. Built without a
// WSDL document (location null), from the annotations of the port's interface.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "PartnerAPI", targetNamespace = SFMSoap.NS)
public class PartnerAPI extends Service {

    public static final QName SERVICE = new QName(SFMSoap.NS, "PartnerAPI");

    public static final QName SOAP = new QName(SFMSoap.NS, "Soap");

    public PartnerAPI(final URL wsdlLocation, final WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    @WebEndpoint(name = "Soap")
    public SFMSoap getSoap() {
        // No WSDL supplies an endpoint address, so one has to be set on the returned proxy before
        // any call.
        return super.getPort(SOAP, SFMSoap.class);
    }
}
