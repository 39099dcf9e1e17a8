package org.talend.components.odata.runtime.input;

import java.net.URI;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.talend.components.http.configuration.Param;
import org.talend.components.odata.service.ODataService;

/**
 * The request URI of an input configuration: root URL, entity set, key (typed from the metadata), the query options
 * whose flag is on and the custom URL parameters.
 */
public class OdataUriBuilder {

    private final ODataService service;

    private final ODataClient client;

    public OdataUriBuilder(final ODataService service, final ODataClient client) {
        this.service = service;
        this.client = client;
    }

    /** OData v4: all options, $search included. */
    public URI buildV4(final ODataInputConfiguration config) {
        final URIBuilder builder = base(config);
        if (config.isUseSearch()) {
            // $search is added only for v4.
            builder.search(config.getSearchValue());
        }
        return options(builder, config);
    }

    /** OData v2: as v4 but without $search, which v2 lacks. */
    public URI buildV2(final ODataInputConfiguration config) {
        return options(base(config), config);
    }

    /** A next-page link of the service made absolute (a relative one is resolved against the entity set). */
    URI resolve(final ODataInputConfiguration config, final URI next) {
        // An absolute link is used exactly as the service sent it.
        return next.isAbsolute() ? next : service.resolveRelativeNextURI(client, config.getDataset(), next);
    }

    private URIBuilder base(final ODataInputConfiguration config) {
        final URIBuilder builder = client.newURIBuilder(config.getDataset().getDatastore().getRootUrl())
                .appendEntitySetSegment(config.getDataset().getEntitySet());
        if (config.isUseKey()) {
            // The key is converted to the type the metadata gives it, so the segment is written as
            // that type.
            builder.appendKeySegment(service.convertKeyToCorrectType(config.getDataset(), config.getKeyValue()));
        }
        if (config.isUseFilter()) {
            builder.filter(config.getFilterString());
        }
        return builder;
    }

    private static URI options(final URIBuilder builder, final ODataInputConfiguration config) {
        if (config.isUseSelect()) {
            builder.select(config.getSelectString());
        }
        if (config.isUseExpand()) {
            builder.expand(config.getExpandString());
        }
        if (config.isUseSkip()) {
            // v2 paging moves the skip value in the configuration and rebuilds the URI here, so
            // the next window is read from there.
            builder.skip(config.getSkipValue());
        }
        if (config.isUseTop()) {
            builder.top(config.getTopValue());
        }
        if (config.isUseOrderBy()) {
            builder.orderBy(config.getOrderByString());
        }
        // Added after the built-in options.
        for (final Param param : config.getDataset().getCustomURLParameters()) {
            builder.addCustomQueryOption(param.getKey(), param.getValue());
        }
        return builder.build();
    }
}
