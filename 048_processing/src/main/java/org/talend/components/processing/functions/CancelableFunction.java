/*
 * A function that can report through isCanceled that it has been canceled.
 */
package org.talend.components.processing.functions;

public interface CancelableFunction extends GenericFunction {

    boolean isCanceled();

}
