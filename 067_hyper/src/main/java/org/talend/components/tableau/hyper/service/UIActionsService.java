/*
 * Serves the connector's UI actions. The health check and both suggestion actions first require
 * filled-in credentials through hasAuth, which throws for a missing or unknown authentication
 * method, and the health check then asks the REST service to verify them. Schema discovery
 * downloads the dataset's data source to a local file and opens it through a freshly started Hyper
 * process without creating a database. It reads the configured table's definition and maps it to a
 * Talend schema, deleting the download whatever the outcome. The suggestions list the server's
 * project names and a project's hyper data sources.
 */
package org.talend.components.tableau.hyper.service;

import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;
import com.vallalor.rest.model.DataSourceType;
import com.vallalor.rest.model.ProjectType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.tableau.hyper.dataset.TableauDataset;
import org.talend.components.tableau.hyper.datastore.AccessTokenAuth;
import org.talend.components.tableau.hyper.datastore.BasicAuth;
import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.service.rest.TableauProjectService;
import org.talend.components.tableau.hyper.service.rest.TableauRestService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

/**
 * The class UIActionsService groups all the service decorated with @HealthCheck, @Suggestions or @DiscoverSchema to
 * enhance the UI interactions.
 */
@Slf4j
@Service
public class UIActionsService extends BaseService {

    private static final long serialVersionUID = 2656184148618494777L;

    /**
     * Compared ignoring case against each data source's reported type.
     */
    private static final String HYPER_DATASOURCE_TYPE = "hyper";

    /**
     * Action names bound to the methods below through their annotations.
     */
    public static final String ACTION_HEALTH_CHECK = "ACTION_HEALTH_CHECK";

    public static final String ACTION_FETCH_PROJECTS = "ACTION_FETCH_PROJECTS";

    public static final String ACTION_FETCH_DATASOURCES = "ACTION_FETCH_DATASOURCES";

    public static final String TABLEAU_DISCOVER_SCHEMA = "TABLEAU_DISCOVER_SCHEMA";

    @Service
    private TableauRestService restService;

    @Service
    private HyperMappingService mappingService;

    @Service
    private HyperService hyperService;

    @Service
    private I18n i18n;

    @Service
    private TableauProjectService projectService;

    @HealthCheck(ACTION_HEALTH_CHECK)
    public HealthCheckStatus validateDataStore(final TableauDatastore datastore) {

        // Blank credentials return KO without a network call; a null or unknown auth method throws
        // instead of returning KO.
        if (!hasAuth(datastore)) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.uiValidateKOMessage());
        }

        if (!restService.checkCredentials(datastore)) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.uiValidateKOConnection());
        }

        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.uiValidateOKMessage());
    }

    @DiscoverSchema(TABLEAU_DISCOVER_SCHEMA)
    public Schema guessSchema(@Option("dataset") final TableauDataset dataset) {

        final TableauDatastore connection = dataset.getDatastore();
        final String dsName = dataset.getDataSourceName();
        final String projectName = dataset.getProjectName();

        // The downloaded file is deleted in the finally block, even when opening or reading it
        // fails.
        final Path path = restService.downloadDatasource(connection, projectName, dsName);

        // Resources close in reverse order, so the connection is closed before the Hyper process
        // that serves it; CreateMode.NONE opens the existing file without creating one.
        try (final HyperService.HyperProcessWrapper process = hyperService.newHyperProcess();
                final Connection hyperCon = new Connection(process.getEndpoint(), path.toString(), CreateMode.NONE)) {

            final SchemaName schemaName = new SchemaName(dataset.getSchemaName());
            final TableName tableName = new TableName(schemaName, dataset.getTableName());

            // Looks the table up by the dataset's schema and table names inside the downloaded
            // file, not on the server.
            final TableDefinition tableDefinition = hyperCon.getCatalog().getTableDefinition(tableName);

            return mappingService.buildTckSchema(tableDefinition, Collections.emptyList());
        } finally {

            try {
                // A delete failure is only logged, so the schema or the original exception still
                // reaches the caller.
                Files.deleteIfExists(path);
            } catch (final IOException e) {
                log.error(i18n.systemFileCantDelete(path.toString()), e);
            }
        }
    }

    @Suggestions(ACTION_FETCH_PROJECTS)
    public SuggestionValues fetchProjectNames(final TableauDatastore datastore) {

        if (!hasAuth(datastore)) {
            throw new ComponentException(i18n.uiValidateKOMessage());
        }

        final Map<String, ProjectType> projects = projectService.getProjects(datastore, false);
        // Names are sorted in natural string order; each item's id is the name as escaped by
        // projectService and its label is the raw name.
        final List<SuggestionValues.Item> list = projects.keySet()
                                                         .stream()
                                                         .sorted()
                                                         .map(it -> new SuggestionValues.Item(projectService
                                                                 .escapeJavaWithoutQuotes(it), it))
                                                         .collect(Collectors.toList());

        // false marks the list as not cacheable, so the UI asks again on each request.
        return new SuggestionValues(false, list);
    }

    /**
     * List all hyper data sources of the given project
     */
    @Suggestions(ACTION_FETCH_DATASOURCES)
    public SuggestionValues fetchDataSources(final TableauDatastore datastore, final String projectName) {

        if (!hasAuth(datastore)) {
            throw new ComponentException(i18n.uiValidateKOMessage());
        }

        // Only null is rejected; an empty project name goes on to the REST call.
        if (projectName == null) {
            throw new ComponentException(i18n.uiSuggestionProjectNotSpecified());
        }

        // Only data sources whose type is hyper, in any letter case, are offered, in the order the
        // REST service returns them.
        final List<DataSourceType> availableDataSources = restService.getDataSources(datastore, projectName, false).stream()
                                                                     .filter(d -> HYPER_DATASOURCE_TYPE
                                                                             .equalsIgnoreCase(d.getType()))
                                                                     .collect(Collectors.toList());

        // Here the id and the label are both the plain data source name, unescaped.
        final List<SuggestionValues.Item> list = availableDataSources.stream()
                                                                     .map(ds -> new SuggestionValues.Item(ds.getName(),
                                                                             ds.getName()))
                                                                     .collect(Collectors.toList());
        return new SuggestionValues(false, list);
    }

    /**
     * Checks only that the fields for the selected method are filled in, never that they are
     * valid.
     */
    private boolean hasAuth(final TableauDatastore connection) {

        final TableauDatastore.AuthMethod authMethod = connection.getAuthMethod();
        if (authMethod == null) {
            throw new ComponentException(i18n.uiSuggestionUnsupportedAuth());
        }
        switch (authMethod) {
            case BASIC:
                final BasicAuth credentialAuth = connection.getBasicAuth();
                // isNotEmpty rejects only null and the empty string, so a username of one space
                // passes; the same holds for the token fields below.
                return credentialAuth != null && StringUtils.isNotEmpty(credentialAuth.getUsername()) && StringUtils
                        .isNotEmpty(credentialAuth.getPassword());
            case TOKEN:
                final AccessTokenAuth tokenAuth = connection.getAccessTokenAuth();
                return tokenAuth != null && StringUtils.isNotEmpty(tokenAuth.getTokenName()) && StringUtils
                        .isNotEmpty(tokenAuth.getTokenSecret());
            // Reached by any authentication method other than BASIC and TOKEN.
            default:
                throw new ComponentException(i18n.uiSuggestionUnsupportedAuth());
        }
    }
}
