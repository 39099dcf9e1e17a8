/*
 * Iterates a paged JSON REST listing. The caller supplies the first response, and each later page
 * is fetched by passing the href under links.next in the current body to the supplied function.
 * Iteration ends when a page lacks that link, or at once if the first page is null.
 */
package org.talend.components.qlik.service;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;

import javax.json.JsonObject;

import org.talend.sdk.component.api.service.http.Response;

public class QlikApiPaginator implements Iterator<Response<JsonObject>> {

    private static final String FIELD_LINKS = "links";

    private static final String FIELD_NEXT = "next";

    private static final String FIELD_HREF = "href";

    private final Function<String, Response<JsonObject>> nextPager;

    private Response<JsonObject> currentPage;

    /**
     * Set by the first next call. Until then, hasNext only checks that a first page exists and
     * next returns it without fetching.
     */
    private boolean firstPageConsumed;

    public QlikApiPaginator(final Response<JsonObject> firstPage, final Function<String, Response<JsonObject>> nextPager) {
        this.currentPage = firstPage;
        this.nextPager = nextPager;
    }

    @Override
    public boolean hasNext() {
        // once the first page is consumed, a further page exists only if the body links to it
        if (firstPageConsumed && currentPage != null) {
            return currentPage.body().containsKey(FIELD_LINKS)
                    && currentPage.body().getJsonObject(FIELD_LINKS).containsKey(FIELD_NEXT)
                    && currentPage.body().getJsonObject(FIELD_LINKS).getJsonObject(FIELD_NEXT).containsKey(FIELD_HREF);
        } else {
            return currentPage != null;
        }
    }

    @Override
    public Response<JsonObject> next() {
        if (firstPageConsumed) {
            // The link is read from the page returned last, so each page after the first is
            // fetched lazily, one per next call.
            if (hasNext()) {
                String nextPageUrl = currentPage.body()
                        .getJsonObject(FIELD_LINKS)
                        .getJsonObject(FIELD_NEXT)
                        .getString(FIELD_HREF);
                currentPage = nextPager.apply(nextPageUrl);
            } else {
                // Clearing the page makes this call throw NoSuchElementException and later hasNext
                // calls return false.
                currentPage = null;
            }
        } else {
            firstPageConsumed = true;
        }
        return Optional.ofNullable(currentPage).orElseThrow(() -> new NoSuchElementException("No more pages"));
    }

}
