/*
 * Reads every row of one table from a published data source. At construction the REST service
 * looks up data sources by project and name, and when exactly one matches it is downloaded to a
 * local file. A private reader serves the rows: on the first hasNext call it starts a Hyper
 * process, opens the file without creating it, and runs a SELECT over the configured schema and
 * table. The framework pulls records through next until it returns null, and close releases the
 * result, the connection and the process in reverse order of opening.
 */
package org.talend.components.tableau.hyper.source;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.Result;
import com.vallalor.hyperapi.ResultSchema;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;
import com.vallalor.rest.model.DataSourceType;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.dataset.TableauDataset;
import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.service.HyperMappingService;
import org.talend.components.tableau.hyper.service.HyperService;
import org.talend.components.tableau.hyper.service.HyperToRecordService;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.components.tableau.hyper.service.rest.TableauRestService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Slf4j
@Version
@Icon(value = CUSTOM, custom = "TableauInput")
@RequiredArgsConstructor
public class TableauInput implements Serializable {

    private static final long serialVersionUID = -7060776548938692083L;

    private final HyperService hyperService;

    private final TableauInputConfiguration configuration;

    private final RecordBuilderFactory recordFactory;

    private final TableauRestService restService;

    private final HyperMappingService mappingService;

    private final HyperToRecordService toRecordService;

    private final I18n i18n;

    /**
     * Transient and set only by postConstruct; it stays null if the lookup or the download throws,
     * which is why close checks it before use.
     */
    private transient TableauSource source;

    @PostConstruct
    public void postConstruct() {
        final TableauDataset dataset = configuration.getDataset();
        final TableauDatastore datastore = dataset.getDatastore();
        final String projectName = dataset.getProjectName();
        final String dataSourceName = dataset.getDataSourceName();
        // The size of this list picks the branch below: one entry is read, while zero or several
        // entries raise a ComponentException with a localized message.
        final List<DataSourceType> dataSources = restService.getDataSources(datastore, projectName, dataSourceName, true);
        if (dataSources.size() == 1) {
            // The file is fetched by the name returned from the lookup, not by the configured
            // name.
            final Path dataSourceFile = restService.downloadDatasource(datastore, projectName, dataSources.get(0).getName());
            // Arguments follow the declaration order of HyperDataSource's final fields, because
            // Lombok generates its constructor from them.
            this.source =
                    new HyperDataSource(recordFactory, configuration, mappingService, toRecordService, dataSourceFile,
                            hyperService);
        } else if (dataSources.isEmpty()) {
            throw new ComponentException(i18n.errCantFindDatasource(dataSourceName, projectName));
        } else {
            throw new ComponentException(i18n.errCantHandleMultipleDatasource(dataSourceName, projectName));
        }

    }

    @Producer
    public Record next() throws Exception {
        // Returning null tells the framework the input is exhausted; the source is closed first so
        // the Hyper process is released as soon as the last row has been read.
        if (source.hasNext()) {
            return source.next();
        }
        source.close();
        return null;
    }

    @PreDestroy
    public void close() throws Exception {
        if (source != null) {
            source.close();
        }
    }

    /**
     * Row cursor contract: hasNext moves to the next row, and next builds a record from the row
     * that hasNext moved to.
     */
    private interface TableauSource extends AutoCloseable {

        boolean hasNext();

        Record next();
    }

    @RequiredArgsConstructor
    private static final class HyperDataSource implements TableauSource {

        private final RecordBuilderFactory recordFactory;

        private final TableauInputConfiguration configuration;

        private final HyperMappingService mappingService;

        private final HyperToRecordService toRecordService;

        private final Path localDatasourceFile;

        /**
         * Guards connect so the file is opened only on the first hasNext call.
         */
        private boolean init = false;

        /**
         * Stays null until connect reaches the step that sets it; close checks each of these
         * handles.
         */
        private HyperService.HyperProcessWrapper process;

        private Connection hyperConnection;

        private Result result;

        private final HyperService hyperService;

        /**
         * Built in connect from the table definition and the configured column list, then reused
         * for every record.
         */
        private Schema talendSchema;

        @Override
        public boolean hasNext() {
            if (!init) {
                init = true;
                // open the downloaded hyper file
                connect(localDatasourceFile.toAbsolutePath().toString());
            }

            // nextRow moves the cursor, so each hasNext call consumes a row; calling it twice
            // without next skips one.
            return result.nextRow();
        }

        @Override
        public Record next() {
            // Reads the current row without moving the cursor and copies each column by position
            // into a builder typed with talendSchema.
            final ResultSchema resultSchema = result.getSchema();
            final Record.Builder builder = recordFactory.newRecordBuilder(talendSchema);
            for (int i = 0; i < resultSchema.getColumns().size(); i++) {
                toRecordService.addValue(builder, resultSchema.getColumn(i), result, i);
            }
            return builder.build();
        }

        private void connect(final String path)
        {
            //Start a new Hyper Process.
            try
            {
                process = hyperService.newHyperProcess();
                //Open a connection to the Hyper Process
                //This is also the step where the existing Hyper Database file is opened (CreateMode.NONE)
                hyperConnection = new Connection(process.getEndpoint(), path, CreateMode.NONE);

                final TableauDataset dataset = configuration.getDataset();

                final SchemaName extractSchema = new SchemaName(dataset.getSchemaName());
                final TableName extractTable = new TableName(extractSchema, dataset.getTableName());
                // The table definition comes from the file's catalog, so a wrong schema or table
                // name fails here, before any query runs.
                final TableDefinition tableDefinition = hyperConnection.getCatalog().getTableDefinition(extractTable);

                //Build query for Hyper
                final List<String> definedSchema = configuration.getDataset().getSchema();
                // Each configured column is wrapped in double quotes with inner quotes doubled, so
                // the list id, a"b gives "id", "a""b"; an empty list selects all columns with *.
                final String columnsToShow = definedSchema.isEmpty() ? "*" :
                        definedSchema.stream().map(col -> "\"" + col.replace("\"", "\"\"") + "\"").collect(Collectors.joining(", "));
                // The same column list drives the record schema, so its fields line up with the
                // selected columns.
                talendSchema = mappingService.buildTckSchema(tableDefinition, configuration.getDataset().getSchema());
                result = hyperConnection
                        .executeQuery("SELECT " + columnsToShow + " FROM " + extractTable);
            }
            catch (Throwable e) {
                throw e;
            }
        }

        @Override
        public void close() {
            // Nested finally blocks make the connection and then the process close even if an
            // earlier close throws.
            try {
                if (result!= null) {
                    result.close();
                }
            } finally {
                try {
                    if (hyperConnection != null) {
                        hyperConnection.close();
                    }
                } finally {
                    if (process != null) {
                        process.close();
                    }
                }
            }
        }

    }
}
