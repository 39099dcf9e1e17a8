/*
 * Evaluates a selector expression against one component record by delegating to an inner MQL
 * interpreter. setInput hands the record and its schema to that interpreter, and eval builds the
 * script model from the selector only while no model exists yet, then evaluates it. The inner
 * interpreter's context doubles as the schema cache used to convert the record schema into an MQL
 * input schema. A selector and a record must be set before eval is called.
 */
package org.talend.components.tckdsl.selector.impl;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreter;
import org.talend.components.tckdsl.interpreter.TckMqlInterpreterFactory;
import org.talend.components.tckdsl.selector.TckSelectorInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.selector.interpreter.SelectorInterpreterException;
import org.talend.maplang.selector.interpreter.impl.AbstractSelectorInterpreterImpl;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Selector interpreter.
 */
@Slf4j
public class TckSelectorInterpreterImpl extends AbstractSelectorInterpreterImpl<TckSelectorInterpreter>
        implements TckSelectorInterpreter {

    /**
     * Inner interpreter.
     */
    private TckMqlInterpreter interpreter;

    private static final Logger LOG = LoggerFactory.getLogger(TckSelectorInterpreterImpl.class);

    /**
     * Constructor.
     *
     * @see this(recordBuilderFactory, false)
     */
    public TckSelectorInterpreterImpl(RecordBuilderFactory recordBuilderFactory) {
        // Defaults to throwing SelectorInterpreterException from eval instead of logging it.
        this(recordBuilderFactory, false);
    }

    /**
     * Constructor.
     *
     * @param logIfNotFound true if the eval method must log {@link SelectorInterpreterException} instead of throw it.
     */
    public TckSelectorInterpreterImpl(RecordBuilderFactory recordBuilderFactory, boolean logIfNotFound) {
        // Each instance owns its own inner interpreter, which receives the record builder factory.
        this.interpreter = TckMqlInterpreterFactory.create();
        this.interpreter.setRecordBuilderFactory(recordBuilderFactory);
        // Field initializers run before this constructor body, so this assignment overrides the
        // false default below.
        this.logIfNotFound = logIfNotFound;
    }

    /**
     * If true, the eval method logs {@link SelectorInterpreterException} rather than throw it.
     */
    private boolean logIfNotFound = false;

    @Override
    public TckSelectorInterpreter setInput(String ignore, org.talend.sdk.component.api.record.Record inputRecord) {
        super.setInputName("record"); // we never use the input name, but record.
        // The schema is stored on the inner interpreter because getInputMqlSchema later reads it
        // back from there.
        interpreter.setInputSchema(inputRecord.getSchema());
        interpreter.setInputRecord(inputRecord);
        return self();
    }

    @Override
    public Object eval() {
        try {
            // Only a call made while no model exists checks the state and builds the model; later
            // calls skip straight to evaluating the current record.
            if (!hasMqlModel()) {
                checkForEval();
                ScriptNode model = getOrBuildMqlModel();
                interpreter.setScriptModel(model);
            }
            return interpreter.eval();
        } catch (SelectorInterpreterException e) {
            // In log mode the exception is swallowed and eval returns null.
            if (logIfNotFound) {
                // At debug level the stack trace is logged too; otherwise only a warning with the
                // selector is written.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("The selector '%s' doesn't match the given record. Empty string is returned.",
                            getSelector()), e);
                } else {
                    LOG.warn(String.format("The selector '%s' doesn't match the given record. Empty string is returned.",
                            getSelector()));
                }
                return null;
            } else {
                // Without log mode the exception reaches the caller unchanged.
                throw e;
            }
        }
    }

    @Override
    protected MqlInterpreterContext getMqlInterpreterContext() {
        return interpreter.getContext();
    }

    @Override
    protected MqlSchema getInputMqlSchema() {
        return getMqlSchema(interpreter.getInputSchema());
    }

    protected SchemaCache<Schema> getSchemaCache() {
        MqlInterpreterContext context = getMqlInterpreterContext();
        // Yields null when the inner interpreter's context is not a SchemaCache.
        return context instanceof SchemaCache ? (SchemaCache<Schema>) context : null;
    }

    protected MqlSchema getMqlSchema(Schema schema) {
        MqlInterpreterContext context = getMqlInterpreterContext();
        SchemaCache<Schema> schemaCache = getSchemaCache();

        // A cached MQL schema is reused; on a miss a builder of kind IN is created with the same
        // context, content provider and cache to build one.
        MqlSchema mqlSchema = schemaCache.getMqlSchema(schema);
        if (mqlSchema == null) {
            SchemaContentProvider<Schema> schemaContentProvider = context.getSchemaConfig().getSchemaContentProvider();
            MqlSchemaBuilder<Schema> mqlSchemaBuilder =
                    new MqlSchemaBuilder<>(context, schemaContentProvider, MqlSchemaKind.IN, schemaCache);
            mqlSchema = mqlSchemaBuilder.buildMqlSchema(schema);
        }
        return mqlSchema;
    }

    @Override
    public TckSelectorInterpreter self() {
        return this;
    }

    @Override
    public TckSelectorInterpreter setInput(String name, InputStream inputStream) {
        // Stream input is not supported; only the record overload of setInput feeds the
        // interpreter.
        throw new UnsupportedOperationException("Can't set input stream, please use setInputRecord.");
    }

    @Override
    public TckSelectorInterpreter setInput(String name, InputStream inputStream, String encoding) {
        // The encoding variant is rejected for the same reason.
        throw new UnsupportedOperationException("Can't set input stream, please use setInputRecord.");
    }
}
