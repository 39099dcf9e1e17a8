// Client type of the Marketing Cloud SOAP API (partner API): the port's service endpoint interface, document/literal,
// one message element in and one out per operation, the SOAP action named after the operation.
package org.talend.components.salesforce.marketing.generated;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * JAX-WS builds the proxy from these annotations alone, since PartnerAPI passes no WSDL, so
 * element names, namespaces and actions must match the service exactly. With BARE style, each
 * operation's one parameter is itself the SOAP body element, with no wrapper named after the
 * operation. XmlSeeAlso gives JAXB the base types, and Result and Recurrence list their own
 * subclasses, so fields of those types can carry subclasses.
 */
@WebService(targetNamespace = SFMSoap.NS, name = "Soap")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ APIObject.class, Result.class, Recurrence.class })
public interface SFMSoap {

    // Namespace of every request and response element here and of PartnerAPI's service and port
    // QNames; a change here affects both files.
    String NS = "http://exacttarget.com/wsdl/partnerAPI";

    // Each operation sends one request element and expects one response element, both in NS, with
    // the operation name as its SOAPAction.
    @WebMethod(operationName = "VersionInfo", action = "VersionInfo")
    @WebResult(name = "VersionInfoResponseMsg", targetNamespace = NS, partName = "parameters")
    VersionInfoResponseMsg versionInfo(@WebParam(partName = "parameters", name = "VersionInfoRequestMsg", targetNamespace = NS) VersionInfoRequestMsg parameters);

    @WebMethod(operationName = "Create", action = "Create")
    @WebResult(name = "CreateResponse", targetNamespace = NS, partName = "parameters")
    CreateResponse create(@WebParam(partName = "parameters", name = "CreateRequest", targetNamespace = NS) CreateRequest parameters);

    @WebMethod(operationName = "Schedule", action = "Schedule")
    @WebResult(name = "ScheduleResponseMsg", targetNamespace = NS, partName = "parameters")
    ScheduleResponseMsg schedule(@WebParam(partName = "parameters", name = "ScheduleRequestMsg", targetNamespace = NS) ScheduleRequestMsg parameters);

    @WebMethod(operationName = "Configure", action = "Configure")
    @WebResult(name = "ConfigureResponseMsg", targetNamespace = NS, partName = "parameters")
    ConfigureResponseMsg configure(@WebParam(partName = "parameters", name = "ConfigureRequestMsg", targetNamespace = NS) ConfigureRequestMsg parameters);

    // Create, Update and Delete reply with elements lacking the Msg suffix. DeleteResponse has one
    // DeleteResult per object, each with StatusCode, StatusMessage, OrdinalID and ErrorCode, plus
    // OverallStatus and RequestID.
    @WebMethod(operationName = "Delete", action = "Delete")
    @WebResult(name = "DeleteResponse", targetNamespace = NS, partName = "parameters")
    DeleteResponse delete(@WebParam(partName = "parameters", name = "DeleteRequest", targetNamespace = NS) DeleteRequest parameters);

    // The Describe elements are named DefinitionRequestMsg and DefinitionResponseMsg, not after
    // the operation; only these element names appear in the message.
    @WebMethod(operationName = "Describe", action = "Describe")
    @WebResult(name = "DefinitionResponseMsg", targetNamespace = NS, partName = "parameters")
    DefinitionResponseMsg describe(@WebParam(partName = "parameters", name = "DefinitionRequestMsg", targetNamespace = NS) DefinitionRequestMsg parameters);

    // RetrieveRequestMsg wraps one RetrieveRequest naming ObjectType and Properties. The reply's
    // Results are typed APIObject, so JAXB returns whichever subclass the reply names.
    @WebMethod(operationName = "Retrieve", action = "Retrieve")
    @WebResult(name = "RetrieveResponseMsg", targetNamespace = NS, partName = "parameters")
    RetrieveResponseMsg retrieve(@WebParam(partName = "parameters", name = "RetrieveRequestMsg", targetNamespace = NS) RetrieveRequestMsg parameters);

    // The request puts each APIObject as a Definition inside a Definitions wrapper. The reply puts
    // each PerformResult as a Result inside a Results wrapper.
    @WebMethod(operationName = "Perform", action = "Perform")
    @WebResult(name = "PerformResponseMsg", targetNamespace = NS, partName = "parameters")
    PerformResponseMsg perform(@WebParam(partName = "parameters", name = "PerformRequestMsg", targetNamespace = NS) PerformRequestMsg parameters);

    // Query, Execute and Extract message classes declare no fields, so their requests marshal as
    // empty elements and their replies carry nothing back.
    @WebMethod(operationName = "Query", action = "Query")
    @WebResult(name = "QueryResponseMsg", targetNamespace = NS, partName = "parameters")
    QueryResponseMsg query(@WebParam(partName = "parameters", name = "QueryRequestMsg", targetNamespace = NS) QueryRequestMsg parameters);

    @WebMethod(operationName = "Execute", action = "Execute")
    @WebResult(name = "ExecuteResponseMsg", targetNamespace = NS, partName = "parameters")
    ExecuteResponseMsg execute(@WebParam(partName = "parameters", name = "ExecuteRequestMsg", targetNamespace = NS) ExecuteRequestMsg parameters);

    @WebMethod(operationName = "Extract", action = "Extract")
    @WebResult(name = "ExtractResponseMsg", targetNamespace = NS, partName = "parameters")
    ExtractResponseMsg extract(@WebParam(partName = "parameters", name = "ExtractRequestMsg", targetNamespace = NS) ExtractRequestMsg parameters);

    @WebMethod(operationName = "Update", action = "Update")
    @WebResult(name = "UpdateResponse", targetNamespace = NS, partName = "parameters")
    UpdateResponse update(@WebParam(partName = "parameters", name = "UpdateRequest", targetNamespace = NS) UpdateRequest parameters);

    // The reply element is named SystemStatusResponseMsg, not after the operation.
    @WebMethod(operationName = "GetSystemStatus", action = "GetSystemStatus")
    @WebResult(name = "SystemStatusResponseMsg", targetNamespace = NS, partName = "parameters")
    SystemStatusResponseMsg getSystemStatus(@WebParam(partName = "parameters", name = "SystemStatusRequestMsg", targetNamespace = NS) SystemStatusRequestMsg parameters);
}
