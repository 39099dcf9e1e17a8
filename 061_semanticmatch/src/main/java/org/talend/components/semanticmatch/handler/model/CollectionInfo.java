package org.talend.components.semanticmatch.handler.model;

import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.param.MetricType;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What a search needs to know of a collection: its fields, consistency level, metric, which search path serves it,
 * the vector field's type and dimension.
 */
@Value
@Builder
public class CollectionInfo {

    List<FieldInfo> fields;

    ConsistencyLevelEnum consistencyLevel;

    MetricType metricType;

    /**
     * Chooses between the langchain4j store and the direct SDK search for this collection.
     */
    boolean useLangchain4j;

    String vectorDataType;

    /**
     * True for a sparse BM25 collection, where the search column holds text rather than a vector.
     */
    boolean bm25;

    int vectorDim;
}
