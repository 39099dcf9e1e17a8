/*
 * Static entry point that returns TckMqlInterpreterImpl instances, creating a fresh default
 * ExprLangContext when the caller gives none.
 */
package org.talend.components.tckdsl.interpreter;

import org.talend.components.tckdsl.interpreter.impl.TckMqlInterpreterImpl;
import org.talend.maplang.el.interpreter.api.ExprLangContext;

public class TckMqlInterpreterFactory  {
    
    /**
     * Private so the class is used only through its static methods.
     */
    private TckMqlInterpreterFactory() {
    }
    
    public static TckMqlInterpreter create() {
        return create(new ExprLangContext());
    }
    
    public static TckMqlInterpreter create(ExprLangContext exprLangContext) {
        return new TckMqlInterpreterImpl(exprLangContext);
    }

}
