// Stand-in for the maker's HTTP connector: base of inputs that read records from the answers of calls. The subclass
// translates its configuration into a RequestConfig (in the constructor, changeable until postConstruct). Each page's
// JSON answer gives one record per value the selector picks (an array: one per item); with a NEXT_LINK pagination
// the next page is called at the address the answer holds, until it holds none. onPageDone() runs after each page.
package org.talend.components.http.input;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.PostConstruct;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.pagination.Pagination;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.JsonRecords;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;

public abstract class AbstractHTTPInput<C> implements Serializable {

    protected final C configuration;

    protected final HTTPClientService client;

    protected final RecordBuilderService recordBuilder;

    protected final I18n i18n;

    private final RequestConfig config;

    /** The call of the next page; null when there is none. */
    private transient QueryConfiguration nextQuery;

    /** The records of the current page; null before the first page and between pages. */
    private transient Iterator<Record> page;

    protected AbstractHTTPInput(final C configuration, final HTTPClientService client, final RecordBuilderService recordBuilder,
            final I18n i18n) {
        this.configuration = configuration;
        this.client = client;
        this.recordBuilder = recordBuilder;
        this.i18n = i18n;
        this.config = translateConfiguration(configuration);
    }

    protected abstract RequestConfig translateConfiguration(C configuration);

    public RequestConfig getConfig() {
        return config;
    }

    public RecordBuilderService getRecordBuilder() {
        return recordBuilder;
    }

    /**
     * The host's start of an input that declares no @PostConstruct of its own (one that does calls postConstruct()
     * itself, after its own changes to the configuration).
     */
    @PostConstruct
    private void start() {
        for (Class<?> c = getClass(); c != AbstractHTTPInput.class; c = c.getSuperclass()) {
            for (final java.lang.reflect.Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(PostConstruct.class)) {
                    return;
                }
            }
        }
        postConstruct();
    }

    /** Resolves the first call from the configuration as it is now. */
    public void postConstruct() {
        nextQuery = client.convertConfiguration(config, null);
    }

    /** The next record, calling the next page when the current one is read; null at the end. */
    public Record next() {
        while (true) {
            if (page != null && page.hasNext()) {
                return page.next();
            }
            if (page != null) {
                page = null;
                onPageDone();
            }
            if (nextQuery == null) {
                return null;
            }
            final QueryConfiguration query = nextQuery;
            nextQuery = null;
            page = fetch(query).iterator();
        }
    }

    /** Runs when the records of a page have all been read, the last page included. */
    protected void onPageDone() {
        // nothing by default
    }

    /** Builds the exception raised for a status outside 2xx when dieOnError is set; empty for the default one. */
    protected Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> getComponentExceptionOnDieOnError() {
        return Optional.empty();
    }

    private List<Record> fetch(final QueryConfiguration query) {
        final HTTPClient.HTTPResponse<Object> response;
        final String text;
        try {
            response = client.invoke(query, config.isDieOnError(), getComponentExceptionOnDieOnError());
            text = response.getBodyAsString();
        } catch (final HTTPClientException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, e.getMessage(), e);
        }
        final Dataset dataset = config.getDataset();
        if (dataset.getFormat() != Format.JSON || text == null || text.isBlank()) {
            final List<Record> records = new ArrayList<>();
            recordBuilder.buildFixedRecord(response, config).forEachRemaining(records::add);
            return records;
        }
        final JsonValue json;
        try {
            json = JsonRecords.parse(text);
        } catch (final RuntimeException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, "The answer is no JSON: " + text, e);
        }
        nextQuery = nextPage(query, json);
        final List<Record> records = new ArrayList<>();
        for (final JsonValue part : JsonRecords.select(json, dataset.getSelector())) {
            for (final JsonValue item : part instanceof JsonArray ? (JsonArray) part : List.of(part)) {
                records.add(JsonRecords.toRecord(recordBuilder.getRecordBuilderFactory(), toObject(response, item)));
            }
        }
        return records;
    }

    private JsonObject toObject(final HTTPClient.HTTPResponse<?> response, final JsonValue item) {
        if (config.getDataset().getReturnedContent() == OutputContent.BODY_ONLY) {
            return item instanceof JsonObject ? (JsonObject) item : JsonRecords.PROVIDER.createObjectBuilder().add("body", item).build();
        }
        final javax.json.JsonObjectBuilder headers = JsonRecords.PROVIDER.createObjectBuilder();
        response.getHeaders().forEach(headers::add);
        return JsonRecords.PROVIDER.createObjectBuilder().add("status", response.getStatus().getCode()).add("headers", headers)
                .add("body", item).build();
    }

    /** The call of the page the answer links to (its address resolved against the current call's), or null. */
    private QueryConfiguration nextPage(final QueryConfiguration current, final JsonValue answer) {
        final Dataset dataset = config.getDataset();
        final Pagination pagination = dataset.getPagination();
        if (!dataset.isHasPagination() || pagination == null || pagination.getStrategy() != Pagination.Strategy.NEXT_LINK
                || pagination.getNextLinkStrategyConfig() == null) {
            return null;
        }
        final Optional<String> link = JsonRecords.select(answer, pagination.getNextLinkStrategyConfig().getNextLinkPath()).stream()
                .filter(JsonString.class::isInstance).map(v -> ((JsonString) v).getString()).filter(s -> !s.isBlank()).findFirst();
        if (link.isEmpty()) {
            return null;
        }
        final QueryConfiguration next = new QueryConfiguration();
        next.setMethod(current.getMethod());
        next.setUrl(URI.create(current.getUrl()).resolve(link.get()).toString());
        next.getHeaders().putAll(current.getHeaders());
        next.setBody(current.getBody());
        next.setHttpVersion(current.getHttpVersion());
        next.setMaxAttempts(current.getMaxAttempts());
        return next;
    }
}
