package org.talend.components.processing.functions.technical;

/**
 * Finds the processing functions declared under a package.
 */
public interface FunctionLoader {

    /**
     * The builder calls it only with the root functions package.
     */
    Iterable<ProcessingFunction> find(String packageName);
}
