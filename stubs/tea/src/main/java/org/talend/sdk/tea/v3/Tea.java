// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3;

import org.talend.sdk.tea.v3.query.request.OrderByItem;
import org.talend.sdk.tea.v3.query.request.OrderDirection;

/** Entry point of the API's factories. */
public final class Tea {

    private static final Requests REQUESTS = new Requests();

    private Tea() {
    }

    public static Requests requests() {
        return REQUESTS;
    }

    public static final class Requests {

        public OrderByItem orderByItem(final String fieldName, final OrderDirection direction) {
            return new OrderByItem(fieldName, direction);
        }
    }
}
