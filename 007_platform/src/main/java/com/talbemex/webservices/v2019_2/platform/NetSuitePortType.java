package com.talbemex.webservices.v2019_2.platform;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Port interface of {@link NetSuiteService}: the SOAP port type of the 2019_2 namespace. No operation of it is
 * called in this repository; it declares the one the JAX-WS runtime needs to build a proxy (it refuses a port
 * type without operations), matching an operation of the same name in the WSDL the service is given.
 */
@WebService(targetNamespace = "urn:platform_2019_2.webservices.talbemex.com", name = "NetSuitePortType")
public interface NetSuitePortType {

    /**
     * These are the javax.jws annotations, read by a javax.xml.ws runtime and not by a jakarta
     * one.
     */
    @WebMethod
    @WebResult(name = "serverTime")
    XMLGregorianCalendar getServerTime();
}
