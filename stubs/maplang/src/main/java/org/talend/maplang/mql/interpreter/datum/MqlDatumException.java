/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.MqlInterpreterException;

public class MqlDatumException extends MqlInterpreterException {

    public MqlDatumException(final String message) {
        super(message);
    }
}
