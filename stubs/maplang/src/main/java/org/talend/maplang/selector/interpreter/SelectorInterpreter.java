/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.selector.interpreter;

import java.io.InputStream;

/** Picks one value out of an input with a path such as ".customer[0].name". */
public interface SelectorInterpreter<T> {

    T setSelector(String selector);

    T setInput(String name, InputStream input);

    T setInput(String name, InputStream input, String encoding);

    Object eval();

    T self();
}
