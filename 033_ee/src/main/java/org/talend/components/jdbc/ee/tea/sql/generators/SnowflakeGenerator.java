/*
 * Snowflake dialect of the default generator: identifiers are escaped with double quotes, and a
 * skip without a limit is written with an explicit null limit.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Collections;

import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;

public class SnowflakeGenerator extends DefaultGenerator implements SqlStatementGenerator {

    @Override
    String getEscapeCharacter() {
        return "\"";
    }

    @Override
    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // an offset alone is written with an explicit "limit null"
        if (request.getSkip() != null && request.getLimit() == null) {
            return StatementFragment.of("limit null offset ?", Collections.singletonList(request.getSkip()));
        }
        // Every other combination, including a request with no skip, is left to the parent.
        return super.generateLimitAndOffset(request);
    }
}
