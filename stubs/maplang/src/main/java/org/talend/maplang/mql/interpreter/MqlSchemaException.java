/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

public class MqlSchemaException extends MqlInterpreterException {

    public MqlSchemaException(final String message) {
        super(message);
    }
}
