// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output.statement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;

/** Writes a group of records; returns those the database refused. */
public interface QueryManager {

    List<Reject> execute(List<Record> records, JdbcService.JdbcDatasource dataSource) throws SQLException, IOException;
}
