/*
 * Wraps a generated SOAP client together with the datastore it was built for. Each operation takes
 * one request message, hands it unchanged to the same-named delegate call and returns that call's
 * response. Every call runs through invokeInLoader, which passes the class loader of this class to
 * ClassLoaderInvokeUtils. The caller builds the wrapper with the delegate first and the datastore
 * second, and can read both back through the generated getters.
 */
package org.talend.components.salesforce.marketing.service.soap.data;

import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.talend.components.salesforce.marketing.datastore.SFMDatastore;
import org.talend.components.salesforce.marketing.generated.ConfigureRequestMsg;
import org.talend.components.salesforce.marketing.generated.ConfigureResponseMsg;
import org.talend.components.salesforce.marketing.generated.CreateRequest;
import org.talend.components.salesforce.marketing.generated.CreateResponse;
import org.talend.components.salesforce.marketing.generated.DefinitionRequestMsg;
import org.talend.components.salesforce.marketing.generated.DefinitionResponseMsg;
import org.talend.components.salesforce.marketing.generated.DeleteRequest;
import org.talend.components.salesforce.marketing.generated.DeleteResponse;
import org.talend.components.salesforce.marketing.generated.ExecuteRequestMsg;
import org.talend.components.salesforce.marketing.generated.ExecuteResponseMsg;
import org.talend.components.salesforce.marketing.generated.ExtractRequestMsg;
import org.talend.components.salesforce.marketing.generated.ExtractResponseMsg;
import org.talend.components.salesforce.marketing.generated.PerformRequestMsg;
import org.talend.components.salesforce.marketing.generated.PerformResponseMsg;
import org.talend.components.salesforce.marketing.generated.QueryRequestMsg;
import org.talend.components.salesforce.marketing.generated.QueryResponseMsg;
import org.talend.components.salesforce.marketing.generated.RetrieveRequestMsg;
import org.talend.components.salesforce.marketing.generated.RetrieveResponseMsg;
import org.talend.components.salesforce.marketing.generated.SFMSoap;
import org.talend.components.salesforce.marketing.generated.ScheduleRequestMsg;
import org.talend.components.salesforce.marketing.generated.ScheduleResponseMsg;
import org.talend.components.salesforce.marketing.generated.SystemStatusRequestMsg;
import org.talend.components.salesforce.marketing.generated.SystemStatusResponseMsg;
import org.talend.components.salesforce.marketing.generated.UpdateRequest;
import org.talend.components.salesforce.marketing.generated.UpdateResponse;
import org.talend.components.salesforce.marketing.generated.VersionInfoRequestMsg;
import org.talend.components.salesforce.marketing.generated.VersionInfoResponseMsg;
import org.talend.components.salesforce.marketing.util.ClassLoaderInvokeUtils;

/**
 * Lombok builds a constructor taking delegate then datastore, in field order, and a getter for
 * each field.
 */
@Getter
@AllArgsConstructor
public class SFMSoapEx {

    /**
     * The client that does the real work; none of the methods here change the request or the
     * response.
     */
    private final SFMSoap delegate;

    /**
     * No method here reads the datastore; it is only held and exposed through its getter.
     */
    private final SFMDatastore datastore;

    /**
     * Shared by every operation so that each delegate call runs with this class's loader passed to
     * ClassLoaderInvokeUtils; what happens to exceptions from the callable is left to that
     * utility.
     */
    private static <T> T invokeInLoader(Callable<T> callable) {
        return ClassLoaderInvokeUtils.invokeInLoader(callable, SFMSoapEx.class.getClassLoader());
    }

    /**
     * Each operation below follows the same pattern: the request goes to the delegate inside
     * invokeInLoader and the response is returned as is.
     */
    public VersionInfoResponseMsg versionInfo(final VersionInfoRequestMsg parameters) {
        return invokeInLoader(() -> delegate.versionInfo(parameters));
    }

    public CreateResponse create(final CreateRequest parameters) {
        return invokeInLoader(() -> delegate.create(parameters));
    }

    public ScheduleResponseMsg schedule(final ScheduleRequestMsg parameters) {
        return invokeInLoader(() -> delegate.schedule(parameters));
    }

    public ConfigureResponseMsg configure(final ConfigureRequestMsg parameters) {
        return invokeInLoader(() -> delegate.configure(parameters));
    }

    public DeleteResponse delete(final DeleteRequest parameters) {
        return invokeInLoader(() -> delegate.delete(parameters));
    }

    public DefinitionResponseMsg describe(final DefinitionRequestMsg parameters) {
        return invokeInLoader(() -> delegate.describe(parameters));
    }

    public RetrieveResponseMsg retrieve(final RetrieveRequestMsg parameters) {
        return invokeInLoader(() -> delegate.retrieve(parameters));
    }

    public PerformResponseMsg perform(final PerformRequestMsg parameters) {
        return invokeInLoader(() -> delegate.perform(parameters));
    }

    /**
     * Query, like retrieve and extract, adds no paging here; any follow-up requests must be built
     * by the caller.
     */
    public QueryResponseMsg query(final QueryRequestMsg parameters) {
        return invokeInLoader(() -> delegate.query(parameters));
    }

    public ExecuteResponseMsg execute(final ExecuteRequestMsg parameters) {
        return invokeInLoader(() -> delegate.execute(parameters));
    }

    public ExtractResponseMsg extract(final ExtractRequestMsg parameters) {
        return invokeInLoader(() -> delegate.extract(parameters));
    }

    public UpdateResponse update(final UpdateRequest parameters) {
        return invokeInLoader(() -> delegate.update(parameters));
    }

    /**
     * Named getSystemStatus rather than following the delegate's verb pattern, but it forwards
     * exactly like the others.
     */
    public SystemStatusResponseMsg getSystemStatus(final SystemStatusRequestMsg parameters) {
        return invokeInLoader(() -> delegate.getSystemStatus(parameters));
    }
}
