/*
 * Collects the string constants of the Pinecone component: header names and the JSON content type
 * used to build HTTP requests, field names for JSON request and response bodies, element names for
 * error bodies, and the name of the upsert-count return variable. Every member is public static
 * final, so callers import the values statically.
 */
package org.talend.components.pinecone.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The generated private no-argument constructor prevents instances, so the class only serves as a
 * holder of static values.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PineconeConstants {

  // Pinecone
  public static final String PINECONE_API_GATEWAY = "https://api.pinecone.io";
  /**
   * Header name for the API key; PineconeClient sets up API-key authentication to send the token
   * under this name.
   */
  public static final String HEADER_API_KEY = "Api-Key";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  /**
   * Sent only when the dataset's apiVersion is non-empty.
   */
  public static final String HEADER_API_VERSION = "X-Pinecone-Api-Version";
  public static final String JSON_CONTENT_TYPE = "application/json";

  /**
   * TCK_COLUMN_ID and TCK_COLUMN_VECTOR hold the same strings as ID and VECTOR, but under separate
   * names.
   */
  public static final String TCK_COLUMN_ID = "id";
  public static final String TCK_COLUMN_VECTOR = "vector";
  public static final String ID = "id";
  public static final String VALUES = "values";
  public static final String TOP_K = "topK";
  public static final String METADATA = "metadata";
  public static final String VECTOR = "vector";
  public static final String NAMESPACE = "namespace";
  public static final String NAMESPACES = "namespaces";
  public static final String INCLUDE_METADATA = "includeMetadata";
  public static final String INCLUDE_VALUES = "includeValues";
  public static final String FILTER = "filter";
  public static final String VECTORS = "vectors";
  public static final String SET_METADATA = "setMetadata";
  public static final String IDS = "ids";
  public static final String DELETE_ALL = "deleteAll";
  public static final String TOTAL_VECTOR_COUNT = "totalVectorCount";
  public static final String INDEX_FULLNESS = "indexFullness";
  public static final String DIMENSION = "dimension";
  public static final String VECTOR_COUNT = "vectorCount";
  public static final String UPSERTED_COUNT = "upsertedCount";
  public static final String SCORE = "score";

  public static final String ERROR_ELEMENT_CODE = "code";
  public static final String ERROR_ELEMENT_MESSAGE = "message";
  public static final String ERROR_BODY = "body";

  /**
   * Name of the return variable declared on PineconeClient as a Long that can be read after the
   * component has run.
   */
  public static final String PINECONE_UPSERT_COUNT = "UPSERTED_COUNT";
}
