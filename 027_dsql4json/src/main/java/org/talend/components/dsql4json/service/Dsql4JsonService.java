/*
 * Builds JSON DSQL interpreters set up from the component configuration, and checks that both a
 * script and a JSON input are present before work starts. initJsonInterpreter creates an
 * interpreter from the factory, installs a config with extra annotations, turns Java calls on or
 * off from the config, and adds the external functions through loadExternalFunctions.
 */
package org.talend.components.dsql4json.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.components.dsql4json.processor.Dsql4JsonConfig;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.external.annotations.ContextAnnotationDef;
import org.talend.maplang.external.annotations.ContextVariableAnnotationDef;
import org.talend.maplang.external.annotations.InputInfoAnnotationDef;
import org.talend.maplang.external.functions.GetContextVariableFunction;
import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.impl.DefaultInterpreterConfig;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterFactory;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;
import org.talend.sdk.component.api.service.Service;

@Service
public class Dsql4JsonService implements Serializable {

    private static final long serialVersionUID = -4680959276395059156L;

    public static final String EMPTY_STRING = "";

    @Service
    private Dsql4JsonMessages msg;

    /**
     * Each call returns a new, fully configured interpreter, so callers own their instance.
     */
    public JsonMqlInterpreter initJsonInterpreter(Dsql4JsonConfig config) {
        final JsonMqlInterpreter interpreter = JsonMqlInterpreterFactory.create();
        // Only getExtraAnnotations is overridden; other settings keep the DefaultInterpreterConfig
        // behaviour.
        final InterpreterConfig interpreterConfig = new DefaultInterpreterConfig() {

            @Override
            public List<DsqlAnnotationDef> getExtraAnnotations() {
                // A new list is built on each call, so callers never share or alter one list.
                List<DsqlAnnotationDef> extraAnnotationDefs = new ArrayList<>();
                // Enable the additional input info, context and context variable annotations
                extraAnnotationDefs.add(new InputInfoAnnotationDef());
                extraAnnotationDefs.add(new ContextAnnotationDef());
                extraAnnotationDefs.add(new ContextVariableAnnotationDef());
                return extraAnnotationDefs;
            }
        };
        final ExprLangContext exprLangContext = interpreter.getContext().getExprLangContext();
        interpreter.getContext().setInterpreterConfig(interpreterConfig);
        // Java calls in expressions are allowed only when the component config enables them.
        exprLangContext.setJavaCallAllowed(config.isEnabledJavaFunctionsCalls());
        exprLangContext.setFunctions(loadExternalFunctions(exprLangContext));
        // FULL schema building mode is set last, after the context and functions are in place.
        interpreter.setMqlSchemaBuilderMode(MqlSchemaBuilderMode.FULL);
        return interpreter;
    }

    private static Map<String, ExprLangFunction> loadExternalFunctions(ExprLangContext context) {
        // Register the context variable lookup function under its lowercase name
        final GetContextVariableFunction getContextVariableFunction = new GetContextVariableFunction();
        final Map<String, ExprLangFunction> functions = context.getFunctions();
        // The key is lowercased, so the function is stored under the lowercase form of its name.
        functions.put(getContextVariableFunction.getName().toLowerCase(), getContextVariableFunction);
        // The map from getFunctions is changed in place and handed back for setFunctions.
        return functions;
    }

    public boolean hasScriptAndInputJson(final String script, final String inputJson) {
        // Null, empty and whitespace-only values count as missing: a script of "  " gives false.
        return script != null && !script.isBlank() && inputJson != null && !inputJson.isBlank();
    }
}
