package com.caltenor.rules;

import java.util.List;

/**
 * It is a common interface for all the rules processing.
 * Any type of rule processing has different types of outputs. This interface is to keep track of the output of all the classes implementing
 * any type of rule processing. It can be more than one row of data per input.
 */
public interface RuleProcessingResult<T> {
    /**
     * May hold more than one row of output per input record.
     */
    List<T> getResults();
}
