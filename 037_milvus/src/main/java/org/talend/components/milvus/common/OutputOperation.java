/*
 * Lists the three write modes, and MilvusOutput picks its writer from the chosen one.
 */
package org.talend.components.milvus.common;

public enum OutputOperation {
  INSERT,
  UPSERT,
  DELETE
}
