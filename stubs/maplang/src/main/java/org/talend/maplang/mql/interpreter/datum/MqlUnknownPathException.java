/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

public class MqlUnknownPathException extends MqlDatumException {

    public MqlUnknownPathException(final String message) {
        super(message);
    }
}
