/*
 * Writes each group of records into a temporary Hyper file, publishes that file to Tableau over
 * REST, then deletes it. Each thread starts its own Hyper process lazily the first time it
 * inserts, and preDestroy closes it. The configured output action decides only the first publish
 * of this instance. Every later publish appends, because the shared init flag records that the
 * data source exists.
 */
package org.talend.components.tableau.hyper.output;

import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.CreateMode;
import com.vallalor.hyperapi.Inserter;
import com.vallalor.hyperapi.SqlType;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TypeTag;
import com.vallalor.rest.model.TsResponse;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.service.HyperService;
import org.talend.components.tableau.hyper.service.HyperTableService;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.components.tableau.hyper.service.RecordToHyperService;
import org.talend.components.tableau.hyper.service.rest.TableauRestService;
import org.talend.components.tableau.hyper.util.RequestConstructor;
import org.talend.components.tableau.hyper.util.Utils;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "TableauOutput")
@Processor(name = "Output")
@Documentation("Tableau output component.")
@RequiredArgsConstructor
@Slf4j
public class TableauOutput implements Serializable {

	private static final long serialVersionUID = -2608791431500241368L;

	private final HyperService hyperService;

	/**
	 * Calling get() for the first time on a thread starts a Hyper process for that thread and sets
	 * processStarted, so preDestroy can tell whether any process was ever created.
	 */
	private final transient ThreadLocal<HyperService.HyperProcessWrapper> process = ThreadLocal
			.withInitial(() -> {
				HyperService.HyperProcessWrapper started = TableauOutput.this.hyperService.newHyperProcess();
				TableauOutput.this.processStarted = true;
				return started;
			});

	/**
	 * Written only by the ThreadLocal initializer and read in preDestroy to decide whether there
	 * is anything to close.
	 */
	private boolean processStarted = false;

	private final HyperTableService tableService;

	private final I18n i18n;

	private final RecordToHyperService recordToHyperService;

	private final TableauRestService restService;

	private final TableauOutputConfiguration configuration;

	private final Utils utils;

	/**
	 * Set by the first publish and never reset, so it marks that the data source already exists.
	 */
	private boolean init = false;

	@PostConstruct
	public void postConstruct() {
		String dsName = configuration.getDataset().getDataSourceName();
		log.debug(i18n.systemPostConstructor(dsName));
	}

	@PreDestroy
	public void preDestroy() {
		String dsName = configuration.getDataset().getDataSourceName();
		log.debug(i18n.systemPreDestroy(dsName));

		// Skipped when no process was ever started, so shutdown never starts a process only to
		// close it.
		if (processStarted) {
			// Closes the process that belongs to the calling thread, then removes the entry so the
			// ThreadLocal no longer holds the closed wrapper.
			process.get().close();
			process.remove();
		}
	}

	@AfterGroup
	@SneakyThrows
	public void after(final List<Record> records) {
		String dsName = configuration.getDataset().getDataSourceName();
		// An empty group creates no file and sends no request; it only logs a warning.
		if (records.isEmpty()) {
			log.warn(i18n.warnOutputEmpty(dsName));
			return;
		}

		// Assigned only after insertToFile returns, so the finally block deletes the file only
		// once it has been fully written.
		File hyperFile = null;
		try {

			// we create the file to upload in tmp dir.
			Path hyperDatabaseFile = Paths.get(utils.newTmpFilePath(dsName, utils.generateRandomName(".hyper")));
			utils.createParentDirectories(hyperDatabaseFile);

			log.info(i18n.infoCreateTmpHyperFile(dsName, hyperDatabaseFile.toString()));

			// This fill the hyper file
			insertToFile(records, dsName, hyperDatabaseFile.toString());

			hyperFile = hyperDatabaseFile.toFile();

			// We published to Tableau
			log.info(i18n.infoBeforeSendTmpHyperFile(dsName, hyperDatabaseFile.toString()));
			// Each published file carries only the records of the current group.
			TsResponse tsResponse = publishFile(hyperFile);

			// A response without a datasource counts as a failed upload; the exception includes
			// the server's error details when the response has them.
			if (tsResponse.getDatasource() == null) {
				if (tsResponse.getError() != null) {
					throw new ComponentException(i18n.errCantAppendRecordsToDatasourceDetails(records.size(), dsName,
							RequestConstructor.toText(tsResponse.getError())));
				} else {
					throw new ComponentException(i18n.errCantAppendRecordsToDatasource(records.size(), dsName));
				}
			}
			log.info(i18n.infoUploadedHyperFile(tsResponse.getDatasource().getId(), dsName));
		} finally {
			if (hyperFile != null) {
				// deleteIfExists returns false instead of throwing when the file is already gone,
				// and the log records that result.
				boolean delete = Files.deleteIfExists(hyperFile.toPath());
				log.debug(i18n.systemFileDeleted(hyperFile.toString(), delete));
			}
		}
	}

	/**
	 * Turns the configured action into the overwrite and append flags of the REST publish call,
	 * taking into account whether an earlier publish already happened.
	 */
	private TsResponse publishFile(File hyperDatabaseFile) throws IOException {
		String dsName = configuration.getDataset().getDataSourceName();
		String projectName = configuration.getDataset().getProjectName();
		TableauDatastore connection = configuration.getDataset().getDatastore();

		TableauOutputConfiguration.OutputAction outputAction = configuration.getOutputAction();

		// With OVERWRITE, the first call sends overwrite=true and append=false, and later calls
		// send overwrite=false and append=true. With CREATE, the first call sends both flags false
		// and later calls append. With APPEND, every call appends.
		boolean overwrite = (!init && TableauOutputConfiguration.OutputAction.OVERWRITE == outputAction);
		boolean append = (init || TableauOutputConfiguration.OutputAction.APPEND == outputAction);
		// Set before the request goes out, so later groups append even if the first publish fails.
		init = true;

		return restService.publishDatastore(connection, hyperDatabaseFile, projectName, dsName, overwrite, append);
	}

	/**
	 * Opens the thread's Hyper process on the given file and creates the table from the dataset
	 * and the first record's schema. It then streams every record into the table in a single
	 * insert.
	 */
	private void insertToFile(final List<Record> records, final String dsName, final String hyperDatabaseFile) {
		// Connect to the thread's Hyper process, creating the file if it does not exist
		try (Connection connection = new Connection(process.get().getEndpoint(), hyperDatabaseFile,
				CreateMode.CREATE_IF_NOT_EXISTS)) {

			// The table layout comes only from the first record's schema; later records are
			// matched to it column by column through their entry names.
			TableDefinition tableDefinition = tableService.createAndGetTableDefinition(configuration.getDataset(),
					connection, records.get(0).getSchema());

			log.info(i18n.systemStartToInsertHyper(records.size(), dsName, hyperDatabaseFile));
			try (Inserter inserter = new Inserter(connection, tableDefinition)) {
				for (Record rec : records) {
					// Walks each record's own schema. Any entry whose name has no column in the
					// table definition stops the insert with a ComponentException.
					for (Schema.Entry entry : rec.getSchema().getEntries()) {
						String columnName = entry.getName();

						Schema.Type tckType = entry.getType();
						// the Hyper type is taken from the table definition of the Hyper file.
						TypeTag hyperType = inserter.getTableDefinition().getColumnByName(columnName)
								.map(TableDefinition.Column::getType).map(SqlType::getTag).orElseThrow(
										() -> new ComponentException(i18n.errorCantFindColumn(columnName)));

						recordToHyperService.addValue(columnName, entry.isNullable(), tckType, hyperType, rec, inserter);
					}
					// Closes the current row after all of its column values have been added.
					inserter.endRow();
				}
				inserter.execute(); // Send all of the accumulated data to the server.
			}

			log.info(i18n.systemFinishToInsertHyper(records.size(), dsName, hyperDatabaseFile));
		}
	}

}
