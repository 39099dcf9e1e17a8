/*
 * Supplies schema discovery for a QVD dataset by reading only the header of the configured file.
 * Each header field becomes one schema entry in header order, built from the field's consolidated
 * Java type and its name. The entry is a dual-value column when the reader configuration's asDual
 * flag is set and a plain column otherwise.
 */
package org.talend.components.qvd.service;

import com.caltenor.libqvd.api.QVDReader;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;
import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.factory.QVDReaderBuilder;

import java.io.File;

import org.talend.components.common.stream.input.qvd.QVDSchemaHelper;
import org.talend.components.qvd.input.QVDInputConfiguration;
import org.talend.components.qvd.input.QVDReaderConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Service
public class UIActionService extends BaseService {

    @Service
    private RecordBuilderFactory factory;

    @Service
    private I18n i18n;

    @DiscoverSchemaExtended("QVDDataset")
    public Schema fetchQVDSchema(@Option final QVDInputConfiguration configuration) {
        QVDReaderConfiguration qvdConfig = configuration.getQvdConfiguration();
        File path = configuration.getDataset().getDatastore().getLocalFilePath();
        boolean asDual = qvdConfig.isAsDual();

        QVDSchemaHelper schemaHelper = new QVDSchemaHelper(factory);

        // Loading only the header skips the data rows; try-with-resources closes the reader
        // whether or not building the schema succeeds.
        try (QVDReader reader = QVDReaderBuilder.create().withPath(path.toPath()).withLoadOnlyHeader(true).build()) {
            reader.open();
            Header header = reader.getHeader();

            Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);

            for (Header.HeaderField field : header.getFields()) {
                ConsolidatedType.JavaType javaType = field.getConsolidatedType().getType();
                String name = field.getFieldName();
                if (asDual) {
                    // The field name is passed for both name arguments of the helper.
                    builder.withEntry(schemaHelper.buildDualColumnEntry(javaType, name, name));
                } else {
                    builder.withEntry(schemaHelper.buildColumnEntry(javaType, name, name));
                }
            }

            return builder.build();

        } catch (Exception e) {
            throw new ComponentException(i18n.cantReadFile(path.getPath()), e);
        }
    }

}
