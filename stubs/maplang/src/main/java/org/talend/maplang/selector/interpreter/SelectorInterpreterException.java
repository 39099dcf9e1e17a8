/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.selector.interpreter;

import org.talend.maplang.mql.interpreter.MqlInterpreterException;

/** A selector that does not match its input. */
public class SelectorInterpreterException extends MqlInterpreterException {

    public SelectorInterpreterException(final String message) {
        super(message);
    }
}
