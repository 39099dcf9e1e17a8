// Stand-in for the maker's WriterWithFeedback: a writer that hands back written and rejected rows.
package org.talend.components.api.component.runtime;

public interface WriterWithFeedback<T, S, F> extends Writer<T> {

    Iterable<S> getSuccessfulWrites();

    Iterable<F> getRejectedWrites();
}
