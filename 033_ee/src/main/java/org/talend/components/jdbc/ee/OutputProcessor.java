/*
 * Registers the extended JDBC output processor, which picks a database-specific writer once at
 * construction and forwards every lifecycle callback to it unchanged. The framework calls
 * beforeGroup, elementListener for each record, afterGroup, and preDestroy at teardown; the two
 * driver methods carry no annotation and simply forward too. A nested migration handler rewrites
 * key paths in configurations saved at version 1.
 */
package org.talend.components.jdbc.ee;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.ee.redshift.output.RedshiftOutputExtended;
import org.talend.components.jdbc.ee.sqldwh.SQLDWHOutputExtended;
import org.talend.components.jdbc.ee.sqldwh.service.SQLDWHBlobService;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.MigrationHandler;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.BeforeGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;

/**
 * Version 3 with a migration handler, so stored configurations from lower versions go through
 * Migration.migrate when loaded.
 */
@Version(value = 3, migrationHandler = OutputProcessor.Migration.class)
@Processor(name = "OutputExtended")
@Icon(value = Icon.IconType.CUSTOM, custom = "datastore-connector")
@Documentation("JDBC Output component EE.")
public class OutputProcessor implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(OutputProcessor.class);

    /**
     * Set once in the constructor, since both branches assign it, and shared by all callbacks.
     */
    IOutputExtended outputExtended;

    public OutputProcessor(@Option("configuration") final OutputExtendedConfig configuration, final JdbcService jdbcService,
            final I18nMessage i18n, final SQLDWHBlobService sqldwhBlobService, final ADLSGen2SharedKeyCommonService adlsGen2Service) {
        // Lowercasing with Locale.ROOT makes the match independent of the default locale, so
        // "SQLDWH" and "sqldwh" both select the SQLDWH writer; any other type, not only Redshift,
        // gets the Redshift writer.
        String db = configuration.getOutputConfig().getDataset().getConnection().getDbType().toLowerCase(Locale.ROOT);
        if ("sqldwh".equals(db)) {
            outputExtended = new SQLDWHOutputExtended(configuration, jdbcService, sqldwhBlobService, adlsGen2Service, i18n);

        } else {
            outputExtended = new RedshiftOutputExtended(configuration, jdbcService, i18n);
        }
    }

    @BeforeGroup
    public void beforeGroup() {
        outputExtended.beforeGroup();
    }

    @ElementListener
    public void elementListener(@Input final Record record) throws SQLException {
        outputExtended.elementListener(record);
    }

    @AfterGroup
    public void afterGroup() throws SQLException {
        outputExtended.afterGroup();
    }

    @PreDestroy
    public void preDestroy() {
        outputExtended.preDestroy();
    }

    public void runAtDriver() {
        outputExtended.runAtDriver();
    }

    public void runAtDriverOnSuccess() {
        outputExtended.runAtDriverOnSuccess();
    }

    /**
     * Converts configuration maps saved by older component versions into the current key layout.
     */
    public static class Migration implements MigrationHandler {

        private static final Logger log = LoggerFactory.getLogger(Migration.class);

        @Override
        public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
            log.info("Starting extended JDBC sink component migration");
            // Only version 1 data is changed; data from any other version is returned as the same
            // map.
            if (incomingVersion == 1) {
                String oldPropertyPathPrefix = "configuration.outputConfig.keys[";
                String newPropertyPathPrefix = "configuration.outputConfig.keys.keys[";
                Map<String, String> correctConfig = new HashMap<>();
                // Copies every entry into a new map, renaming keys that start with the old prefix:
                // "configuration.outputConfig.keys[0]" becomes
                // "configuration.outputConfig.keys.keys[0]", while other keys keep their names and
                // values.
                incomingData.forEach((k, v) -> {
                    if (k.startsWith(oldPropertyPathPrefix)) {
                        correctConfig.put(k.replace(oldPropertyPathPrefix, newPropertyPathPrefix), v);
                    } else {
                        correctConfig.put(k, v);
                    }
                });
                log.info("Ending extended JDBC sink component migration");
                return correctConfig;
            }
            return incomingData;
        }
    }
}
