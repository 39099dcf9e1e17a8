/*
 * Failure kinds that mapToMilvusException derives from gRPC status codes.
 */
package org.talend.components.milvus.service;

public enum MilvusExceptionCode {
    ENDPOINT_UNAVAILABLE, ENDPOINT_UNKNOWN, UNAUTHENTICATED, GENERIC
}
