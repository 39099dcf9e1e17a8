/*
 * Applies a user-written data shaping script to each incoming record and emits what it produces.
 * On the first record, onElement lazily builds one interpreter and binds the record builder
 * factory, that record's schema and the configured script to it. Later records reuse that
 * interpreter and only replace its input record. Each evaluation result is converted into either
 * one record or a list of records, which are all emitted. An empty script passes the record
 * through unchanged.
 */
package org.talend.components.datashapinglanguage;

import java.io.Serializable;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.tckdsl.DSLProcessorConverter;
import org.talend.components.tckdsl.DSLProcessorException;
import org.talend.components.tckdsl.DSLProcessorResult;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreter;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.EmptyMqlScriptException;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.MigrationHandler;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(migrationHandler = DSLProcessor.Migration.class)
@Icon(custom = "DataShapingLanguage", value = Icon.IconType.CUSTOM)
@Processor(name = "DSL")
@Slf4j
@Documentation("Data Shaping Query Language is a SQL-Like language that allows you to transform hierarchical data.")
public class DSLProcessor implements Serializable {

    private static final long serialVersionUID = -4044398153101733324L;

    private final DSLProcessorConfiguration configuration;

    private final RecordBuilderFactory recordBuilderFactory;

    /**
     * Transient, so it is skipped on serialization and is null again after deserialization;
     * onElement then rebuilds it on the next record.
     */
    private transient TckMqlInterpreter interpreter;

    public DSLProcessor(@Option("configuration") final DSLProcessorConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        this.configuration = configuration;
        this.recordBuilderFactory = recordBuilderFactory;
    }

    @ElementListener
    public void onElement(@Input final Record record, @Output final OutputEmitter<Record> main) {
        Object result;
        try {
            // Setup runs once, so the input schema comes only from the first record, and later
            // records are evaluated against that schema.
            if (this.interpreter == null) {
                this.interpreter = TckMqlInterpreterFactory.create();
                this.interpreter.setRecordBuilderFactory(recordBuilderFactory);
                this.interpreter.setInputSchema(record.getSchema());
                this.interpreter.setScript(configuration.getDslCode());
            }
            // Only the input record changes per call; the script and schema stay bound from setup.
            this.interpreter.setInputRecord(record);
            result = this.interpreter.eval();
        }
        catch (EmptyMqlScriptException eEmptyScript) {
            main.emit(record);
            return;
        }
        catch (MqlInterpreterException e) {
            // Other interpreter failures stop processing, carrying the interpreter's full message.
            throw new DSLProcessorException(e.getFullMessage(), e);
        }

        DSLProcessorResult tqlResult = DSLProcessorConverter.convertFromTqlInterpreter(result, recordBuilderFactory);

        // The converted result holds either a single record or a list; each list entry is emitted
        // separately, in list order.
        if (!tqlResult.isMultiRecordsOutput()) {
            Record output = tqlResult.getOutputRecord();
            main.emit(output);
        } else {
            for (Record output : tqlResult.getOutputRecords()) {
                main.emit(output);
            }
        }
    }

    @Slf4j
    public static class Migration implements MigrationHandler {

        @Override
        public Map<String, String> migrate(final int incomingVersion, final Map<String, String> incomingData) {
            // Stored configuration is returned unchanged for every incoming version.
            return incomingData;
        }

    }

}
