// Stand-in for the maker's HTTP connector: what to call (method, resource, headers, query, body) and how to read
// the answer (format, selector, returned content, key/value pairs).
package org.talend.components.http.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Dataset implements Serializable {

    private Datastore datastore;

    private String methodType;

    /** Path joined to the datastore's base. */
    private String resource;

    private boolean hasHeaders;

    private List<Header> headers = new ArrayList<>();

    /** Each {key} of the resource is replaced by its value (URL-encoded). */
    private boolean hasPathParams;

    private List<Param> pathParams = new ArrayList<>();

    /** False: a 3xx answer is given as it is, not followed. */
    private boolean acceptRedirections = true;

    private boolean hasQueryParams;

    private List<Param> queryParams = new ArrayList<>();

    private boolean hasBody;

    private RequestBody body;

    private Format format = Format.JSON;

    /** Picks the part of a JSON answer to give out, e.g. ".items[*]"; empty for the whole answer. */
    private String selector;

    private OutputContent returnedContent;

    /** Gives out one record of the key/value pairs, whose values are placeholders on the answer ({.response.x}). */
    private boolean outputKeyValuePairs;

    private List<Param> keyValuePairs = new ArrayList<>();

    /** Inputs read the pages of the answer the pagination describes. */
    private boolean hasPagination;

    private org.talend.components.http.configuration.pagination.Pagination pagination;
}
