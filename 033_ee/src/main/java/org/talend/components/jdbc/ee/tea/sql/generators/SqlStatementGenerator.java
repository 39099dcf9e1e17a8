/*
 * Contract for turning query requests against a SQL source into executable statements: one counts
 * entities, one reads a set of entities and one reads a single entity.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import org.talend.components.jdbc.ee.tea.sql.SqlStatement;
import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;

public interface SqlStatementGenerator {

    SqlStatement generateCountStatement(CountEntitiesRequest request, final SqlSource source);

    SqlStatement generateEntitiesSelectStatement(ReadEntitySetRequest request, final SqlSource source);

    SqlStatement generateEntitySelectStatement(ReadEntityRequest request, final SqlSource source);

}
