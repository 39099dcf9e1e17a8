/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

/** The script holds nothing to run (blank or comments only). */
public class EmptyMqlScriptException extends MqlInterpreterException {

    public EmptyMqlScriptException() {
        super(Messages.getMessage("MqlInterpreter.emptyScript"));
    }
}
