package com.talbemex.webservices.tck.v2021_2.platform;

import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.jws.WebMethod;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Port interface of {@link NetSuiteService}: the SOAP port type of the 2021_2 namespace. No operation of it is
 * called in this repository; it declares the one the JAX-WS runtime needs to build a proxy (it refuses a port
 * type without operations), matching an operation of the same name in the WSDL the service is given.
 */
@WebService(targetNamespace = "urn:platform_2021_2.webservices.talbemex.com", name = "NetSuitePortType")
public interface NetSuitePortType {

    /**
     * These are the jakarta.jws annotations, so only a Jakarta XML Web Services runtime reads
     * them. The result element is serverTime, mapped to a JAXB calendar.
     */
    @WebMethod
    @WebResult(name = "serverTime")
    XMLGregorianCalendar getServerTime();
}
