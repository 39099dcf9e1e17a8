// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output.statement;

import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.operations.QueryManagerImpl;
import org.talend.components.jdbc.service.I18nMessage;

public final class QueryManagerFactory {

    private QueryManagerFactory() {
    }

    public static QueryManager getQueryManager(final Platform platform, final I18nMessage i18n, final OutputConfig configuration) {
        return QueryManagerImpl.of(platform, i18n, configuration);
    }
}
