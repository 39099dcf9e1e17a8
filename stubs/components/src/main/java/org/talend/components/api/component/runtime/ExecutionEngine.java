// Stand-in for the maker's ExecutionEngine: the kind of job that runs a component.
package org.talend.components.api.component.runtime;

/**
 * The library's enum also has Spark batch and streaming engines.
 */
public enum ExecutionEngine {
    DI,
    BEAM
}
