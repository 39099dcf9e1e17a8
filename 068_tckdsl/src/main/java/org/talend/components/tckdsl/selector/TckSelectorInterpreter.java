package org.talend.components.tckdsl.selector;

import org.talend.maplang.selector.interpreter.SelectorInterpreter;

/**
 * Selector interpreter.
 */
public interface TckSelectorInterpreter extends SelectorInterpreter<TckSelectorInterpreter> {

    /**
     * Set the input record for the selector interpreter.
     *
     * @param ignore unused input name, will always use record.
     * @param inputRecord the record as a Record
     * @return self (builder pattern)
     */
    TckSelectorInterpreter setInput(String ignore, org.talend.sdk.component.api.record.Record inputRecord);

    /**
     * Eval the selector interpreter.
     *
     * @return the result.
     */
    Object eval();

}
