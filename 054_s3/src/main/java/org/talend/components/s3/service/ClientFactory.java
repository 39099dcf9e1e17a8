/*
 * Functional interface that produces a client of type T and may throw any exception.
 */
package org.talend.components.s3.service;

@FunctionalInterface
interface ClientFactory<T> {

    T create() throws Exception;

}
