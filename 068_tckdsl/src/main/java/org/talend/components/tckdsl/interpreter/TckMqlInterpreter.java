/*
 * Declares an MQL interpreter for component records. Its setters take the input and output
 * schemas, the input record, the record builder factory or a raw input stream, and each returns
 * the interpreter so calls can be chained. eval runs the evaluation and returns a plain Object.
 */
package org.talend.components.tckdsl.interpreter;

import java.io.InputStream;

import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public interface TckMqlInterpreter extends MqlInterpreter<TckMqlInterpreter> {

    TckMqlInterpreter setInputSchema(Schema inputSchema);

    Schema getInputSchema();

    TckMqlInterpreter setOutputSchema(Schema outputSchema);

    TckMqlInterpreter setInputRecord(Record inputRecord);

    TckMqlInterpreter setRecordBuilderFactory(RecordBuilderFactory recordBuilderFactory);

    TckMqlInterpreter setInput(InputStream input);

    /**
     * Same as setInput(InputStream) but names the character encoding of the stream.
     */
    TckMqlInterpreter setInput(InputStream input, String encoding);

    /**
     * The DatumAdapter part.
     */
    MqlDatum getInputDatum();

    /*
     * The Interpreter part.
     */
    Object eval();

}
