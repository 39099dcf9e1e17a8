/*
 * Stages one batch of records for a bulk load in an ADLS Gen2 filesystem: the inherited write2Temp
 * writes the batch to a temporary file, and uploadStorageV2 copies that file to the filesystem
 * named in the SQL DWH extended config. The upload path combines the shared key name from
 * SQLDWHBlobService with the temporary file's name, so files written with the same random
 * identifier end up under one folder.
 */
package org.talend.components.jdbc.ee.sqldwh.service;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.Collections;
import java.util.List;

import org.talend.components.common.connection.adls.AdlsGen2Connection;
import org.talend.components.common.service.adls.ADLSGen2SharedKeyCommonService;
import org.talend.components.jdbc.ee.OutputExtendedConfig;
import org.talend.components.jdbc.ee.sqldwh.SQLDWHQueryManager;
import org.talend.components.jdbc.output.Reject;
import org.talend.components.jdbc.output.statement.QueryManager;
import org.talend.components.jdbc.service.I18nMessage;
import org.talend.components.jdbc.service.JdbcService;
import org.talend.sdk.component.api.record.Record;

/**
 * Bulk load query manager that stages the records
 * in Azure ADLS Gen2.
 */
public class ADLSQueryManager extends SQLDWHQueryManager implements QueryManager {

    public ADLSQueryManager(final OutputExtendedConfig config, final I18nMessage i18n,
            final SQLDWHBlobService sqldwhBlobService, final ADLSGen2SharedKeyCommonService adlsGen2Service,
            final JdbcService jdbcService) {
        super(config, i18n, sqldwhBlobService, adlsGen2Service, jdbcService);
    }

    @Override
    public List<Reject> execute(final List<Record> records, final JdbcService.JdbcDatasource dataSource) throws IOException {
        // The whole batch goes to a local file first; the upload then sends that file rather than
        // the records themselves.
        Path part = write2Temp(records);
        try {
            uploadStorageV2(part);
        } catch (URISyntaxException | InvalidKeyException e) {
            // Checked URI and key errors are wrapped unchecked, so the signature only has to
            // declare IOException.
            throw new IllegalStateException(e);
        }
        // The upload either succeeds as a whole or throws, so no single record is ever reported as
        // rejected.
        return Collections.emptyList();
    }

    private void uploadStorageV2(Path path) throws URISyntaxException, InvalidKeyException, IOException {
        AdlsGen2Connection adlsGen2Connection = config.getSqldwhExtendedConfig().getAdlsGen2Connection();
        // With storage location "stage", identifier "abc" and temp file "p1", fullPath is
        // "stage/SQLDWH-bulk-load-abc/p1".
        String fullPath = sqldwhBlobService.getKeyName(config, config.getRandomIdentifier()) + "/"
                + path.getFileName();
        String filesystem = config.getSqldwhExtendedConfig().getFileSystem();
        adlsGen2Service.loadPathFromTempFile(adlsGen2Connection, filesystem, fullPath, path);
    }
}
