/*
 * Pairs each read operation with its REST path under /v2/vectordb/entities and its HTTP method,
 * which is POST for both.
 */
package org.talend.components.milvus.common;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum InputOperation {
  QUERY("/v2/vectordb/entities/query", "POST"),
  SEARCH("/v2/vectordb/entities/search", "POST");
  private final String path;
  private final String method;
}
