package org.talend.components.common.dq.component;

/**
 * Marks a component configuration whose runtime may use the semantic dictionary.
 */
public interface SemanticAware {
}
