/*
 * Unchecked exception for DSL processing failures, raised with or without an underlying cause.
 */
package org.talend.components.tckdsl;

public class DSLProcessorException extends RuntimeException {
    private static final long serialVersionUID = 3452093637895695450L;

    public DSLProcessorException(String msg, Exception e){
        super(msg, e);
    }

    public DSLProcessorException(String msg){
        super(msg);
    }
}
