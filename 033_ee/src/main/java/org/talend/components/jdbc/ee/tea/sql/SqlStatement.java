/*
 * Carries one SQL text with its positional parameter values, and turns both into a JDBC
 * PreparedStatement bound to a given connection.
 */
package org.talend.components.jdbc.ee.tea.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SqlStatement {

    private final String sqlQuery;

    private final List<Object> parameters;

    public PreparedStatement prepare(final Connection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery);
        if (parameters == null) {
            return preparedStatement;
        }
        // Parameter i of the list binds to placeholder i + 1, because JDBC numbers placeholders
        // from 1. A null list binds nothing.
        for (int i = 0; i < parameters.size(); i++) {
            preparedStatement.setObject(i + 1, parameters.get(i));
        }
        return preparedStatement;
    }
}
