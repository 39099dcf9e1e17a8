/*
 * Holds an ordered list of rule executions and runs each one against the same data map, returning
 * true only if all of them return true.
 */
package com.caltenor.rules;

import com.caltenor.rules.validation.ValidationRuleProcessingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RuleProcessor<T extends CelRuleProcessing, U extends RuleProcessingResult, V> {

    protected List<T> executions;
    public RuleProcessor(){
        executions = new ArrayList<>();
    }

    public List<T> getExecutions() {
        return executions;
    }

    public boolean execute(Map<String, Object> data) {
        boolean result = true;
        for (CelRuleProcessing execution : executions) {
            // &= does not short-circuit, so every execution still runs after one has failed.
            result &= execution.execute(data);
        }
        return result;
    }



    public abstract void end();

    public abstract List<ValidationRuleProcessingResult> getResults();
}
