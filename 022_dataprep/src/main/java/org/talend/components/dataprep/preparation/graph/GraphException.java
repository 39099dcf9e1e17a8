package org.talend.components.dataprep.preparation.graph;

/**
 * The pipeline graph of a preparation can't be read as a chain of components.
 */
public class GraphException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers of graph building must handle or declare it.
     */
    public GraphException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public GraphException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
