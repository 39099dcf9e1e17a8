// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error.server;

import org.talend.sdk.tea.v3.query.response.error.EntityApiError;

public class NoDataSourceConnectionServerError extends EntityApiError {

    NoDataSourceConnectionServerError() {
        super("NO_DATASOURCE_CONNECTION", "No data source connection for this datastore", null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public NoDataSourceConnectionServerError build() {
            return new NoDataSourceConnectionServerError();
        }
    }
}
