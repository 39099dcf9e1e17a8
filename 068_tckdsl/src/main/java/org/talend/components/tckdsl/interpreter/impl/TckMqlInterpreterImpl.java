/*
 * Evaluates MQL expressions over a single Talend component record instead of a byte stream.
 * Callers use fluent setters to supply a record builder factory, input and output schemas, and an
 * input record. The base interpreter then calls back into the protected hooks to build its
 * context, function builder and input datum. The factory must be set before the base class asks
 * for a context, and a record must be set before the input datum is read. Both stream-based input
 * setters throw.
 */
package org.talend.components.tckdsl.interpreter.impl;

import java.io.InputStream;

import org.talend.components.tckdsl.Messages;
import org.talend.components.tckdsl.interpreter.TckMqlFunctionBuilder;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreter;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreterContext;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class TckMqlInterpreterImpl extends AbstractMqlInterpreterImpl<TckMqlInterpreter> implements TckMqlInterpreter {

    /**
     * Current input; null means no input, which hasInput reports and getInputDatum rejects.
     */
    private Record inputRecord;

    private Schema inputSchema;

    private Schema outputSchema;

    private RecordBuilderFactory recordBuilderFactory;

    public TckMqlInterpreterImpl(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public TckMqlInterpreterImpl(TckMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public TckMqlInterpreter setRecordBuilderFactory(RecordBuilderFactory recordBuilderFactory) {
        this.recordBuilderFactory = recordBuilderFactory;

        return self();
    }

    @Override
    public TckMqlInterpreter setInputSchema(Schema schema) {
        this.inputSchema = schema;
        return self();
    }

    @Override
    public TckMqlInterpreter setOutputSchema(Schema schema) {
        this.outputSchema = schema;
        return self();
    }

    @Override
    public Schema getInputSchema() {
        return inputSchema;
    }

    protected Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public TckMqlInterpreter setInputRecord(Record inputRecord) {
        // Resets any earlier input through the base class before storing the new record, so state
        // from a previous record is not carried over.
        clearInput();

        this.inputRecord = inputRecord;

        return this;
    }

    @Override
    public TckMqlInterpreter setInput(InputStream inputStream) {
        // Only record input is supported; both stream overloads reject their arguments with the
        // same message.
        throw new MqlInterpreterException(Messages.getMessage("TckMqlInterpreterImpl.invalidInputStream"));
    }

    @Override
    public TckMqlInterpreter setInput(InputStream inputStream, String encoding) {
        throw new MqlInterpreterException(Messages.getMessage("TckMqlInterpreterImpl.invalidInputStream"));
    }

    @Override
    protected void clearInput() {
        // Dropping the record makes hasInput false until a new record is set.
        this.inputRecord = null;
        super.clearInput();
    }

    @Override
    protected boolean hasInput() {
        return inputRecord != null;
    }

    @Override
    protected MqlDatum createInputDatum() {
        return getInputDatum();
    }

    @Override
    public MqlDatum getInputDatum() {
        if (inputRecord == null) {
            throw new MqlInterpreterException(
                    org.talend.maplang.mql.interpreter.Messages.getMessage("MqlInterpreter.noInputData"));
        }

        // Builds a new datum on each call, pairing the record with the schema the context derives
        // for it as an input value.
        return new SingleMqlDatum(getContext(), inputRecord,
                getContext().getMqlSchemaForValue(inputRecord, MqlSchemaKind.IN));
    }

    @Override
    public Object eval() {
        checkForEval();
        // Returns the evaluated result as a payload; the null monitor means no progress is
        // reported.
        return compileAndEvalAsPayload(new NullProgressMonitor());
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext context) {
        TckMqlFunctionBuilder builder = new TckMqlFunctionBuilder(context);
        // The input is addressed without a name, and the schemas are read when the builder is
        // created, so they must be set beforehand to take effect.
        builder.setInputName("");
        builder.setInputSchema(getInputSchema());
        builder.setOutputSchema(getOutputSchema());
        return builder;
    }

    @Override
    public TckMqlInterpreter self() {
        return this;
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        // A context cannot be built without the factory, so setRecordBuilderFactory must be called
        // before the base class asks for a context.
        if (recordBuilderFactory == null) {
            throw new MqlInterpreterException(Messages.getMessage("TckMqlInterpreterImpl.missingInstance"));
        }

        return new TckMqlInterpreterContext(recordBuilderFactory, exprLangContext);
    }

}
