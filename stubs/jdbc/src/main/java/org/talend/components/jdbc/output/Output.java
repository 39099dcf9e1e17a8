// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;

/**
 * The JDBC output: gathers the records of a group; at the group's end creates the table when asked and missing, then
 * hands the records to the subclass's query manager. Rejected records are logged.
 */
public abstract class Output implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(Output.class);

    private final OutputConfig configuration;

    private final JdbcService jdbcService;

    protected final I18nMessage i18n;

    private transient JdbcService.JdbcDatasource datasource;

    private transient List<Record> records;

    private transient Boolean tableExists;

    private transient boolean tableCreated;

    public Output(final OutputConfig configuration, final JdbcService jdbcService, final I18nMessage i18n) {
        this.configuration = configuration;
        this.jdbcService = jdbcService;
        this.i18n = i18n;
    }

    public JdbcService getJdbcService() {
        return jdbcService;
    }

    protected abstract QueryManager getQueryManager();

    protected abstract Platform getPlatform();

    public void beforeGroup() {
        records = new ArrayList<>();
    }

    public void elementListener(final Record record) throws SQLException {
        if (datasource == null) {
            datasource = jdbcService.createDataSource(configuration.getDataset().getConnection(), false,
                    configuration.isRewriteBatchedStatements());
            tableExists = JdbcService.checkTableExistence(configuration.getDataset().getTableName(), datasource);
            if (!tableExists && !configuration.isCreateTableIfNotExists()) {
                throw new IllegalStateException(i18n.errorTaberDoesNotExists(configuration.getDataset().getTableName()));
            }
        }
        records.add(record);
    }

    public void afterGroup() throws SQLException {
        if (records == null || records.isEmpty()) {
            return;
        }
        if (!tableExists && !tableCreated) {
            try (Connection connection = datasource.getConnection()) {
                getPlatform().createTableIfNotExist(connection, configuration.getDataset().getTableName(), configuration.getKeys(),
                        configuration.getSortStrategy(), configuration.getSortKeys(), configuration.getDistributionStrategy(),
                        configuration.getDistributionKeys(), configuration.getVarcharLength(), configuration.isUseOriginColumnName(),
                        records);
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            }
            tableCreated = true;
        }
        try {
            getQueryManager().execute(records, datasource).stream().map(Reject::toString).forEach(log::error);
        } catch (final java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void preDestroy() {
        if (datasource != null) {
            datasource.close();
            datasource = null;
        }
    }
}
