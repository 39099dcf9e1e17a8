/*
 * Describes the form for one Pinecone request: the connection, the index endpoint, the operation
 * to run, and the options each operation uses. ActiveIf conditions show namespace for every
 * operation except GET_INDEX_STATS, filter only for QUERY, DELETE and GET_INDEX_STATS, and each
 * nested config only for its own operation. Each Operation constant carries the resource path and
 * HTTP method that PineconeClient copies into its HTTP request, and hasPayload decides whether a
 * JSON body is attached.
 */
package org.talend.components.pinecone.dataset;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.pinecone.datastore.PineconeDatastore;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The dataset instance contains the configuration of the component and is
 * correlated to a component form. It means that any a configuration class used
 * as a @Option must be a deserializable POJO.
 */
@Version // default version is 1, if some configuration changes happen between 2 versions you can add a migrationHandler
@Getter
@Setter
@Accessors(chain = true)
@DataSet("PineconeDataset")
@GridLayouts({@GridLayout({@GridLayout.Row("datastore"), @GridLayout.Row("indexEndpoint"),
    @GridLayout.Row("operation"), @GridLayout.Row("namespace"), @GridLayout.Row("queryConfig"),
    @GridLayout.Row("deleteConfig")}), @GridLayout(names = "Advanced",
    value = {@GridLayout.Row("datastore"), @GridLayout.Row("apiVersion"), @GridLayout.Row("filter"),
        @GridLayout.Row("queryConfig"), @GridLayout.Row("deleteConfig")})})
@Documentation("Pinecone dataset configuration.")
public class PineconeDataset implements Serializable {

  @Option
  @Documentation("Pinecone connection.")
  private PineconeDatastore datastore;

  // Required; PineconeClient uses it as the base URL of every request, with the operation path as
  // the resource. Suggestions come from SUGGEST_INDEX_ENDPOINT, which receives the datastore's API
  // key.
  @Option
  @Suggestable(value = "SUGGEST_INDEX_ENDPOINT", parameters = {"../datastore.apiKey"})
  @Required
  @Documentation("Pinecone index endpoint.")
  private String indexEndpoint;

  // Defaults to UPSERT both in the form and in the field initializer, so a dataset built in code
  // without setting it also upserts.
  @Option
  @DefaultValue("UPSERT")
  @Documentation("Pinecone operation.")
  private Operation operation = Operation.UPSERT;

  // The namespace suggestion action receives both the chosen endpoint and the API key.
  @Option
  @Suggestable(value = "SUGGEST_NAMESPACES", parameters = {"indexEndpoint", "../datastore.apiKey"})
  @ActiveIf(target = "operation", value = "GET_INDEX_STATS", negate = true)
  @Documentation("Namespace.")
  private String namespace;

  @Option
  @ActiveIf(target = "operation", value = {"QUERY", "DELETE", "GET_INDEX_STATS"})
  @TextArea
  @Documentation(
      "The filter to apply. You can use vector metadata to limit your search.This is mutually exclusive "
          + "with specifying IDs to delete in the ids param or using delete_all=True.")
  private String filter;

  // Starts as a default instance, so a new dataset already has topK 1, no values and metadata
  // included.
  @Option
  @ActiveIf(target = "operation", value = "QUERY")
  @Documentation("Query operation specific configuration.")
  private QueryConfig queryConfig = new QueryConfig();

  @Option
  @ActiveIf(target = "operation", value = "DELETE")
  @Documentation("Delete operation specific configuration.")
  private DeleteConfig deleteConfig = new DeleteConfig();

  // When non-empty, PineconeClient sends this value as the X-Pinecone-Api-Version header; when it
  // is null or empty, no version header is sent.
  @Option
  @Documentation("Pinecone API version (optional).")
  private String apiVersion;

  // The generated constructor takes the path and then the method. For example, QUERY becomes a
  // POST to the resource "query".
  @AllArgsConstructor
  @Getter
  public enum Operation {
    UPSERT("vectors/upsert", "POST"),
    QUERY("query", "POST"),
    /**
     * FETCH is the only GET constant, so it is the only operation for which hasPayload is false
     * and no request body is prepared.
     */
    FETCH("vectors/fetch", "GET"),
    UPDATE("vectors/update", "POST"),
    DELETE("vectors/delete", "POST"),
    GET_INDEX_STATS("describe_index_stats", "POST");

    private final String path;
    private final String method;

    /**
     * Compares the method string exactly, so only the five POST constants return true.
     */
    public boolean hasPayload() {
      return method.equals("POST");
    }
  }

  @Getter
  @Setter
  @Accessors(chain = true)
  @GridLayouts({
      @GridLayout(@GridLayout.Row("topK")),
      @GridLayout(names = "Advanced", value = {@GridLayout.Row({"includeValues", "includeMetadata"})})
  })
  @Documentation("Pinecone query configuration.")
  public static class QueryConfig implements Serializable {

    // Default is 1 in both the annotation and the initializer, so a query returns a single match
    // unless this is changed.
    @Option
    @DefaultValue("1")
    @Required
    @Documentation("The number of results to return for each query.")
    private int topK = 1;

    @Option
    @DefaultValue("false")
    @Documentation("Indicates whether vector values are included in the response.")
    private boolean includeValues = false;

    @Option
    @DefaultValue("true")
    @Documentation("Indicates whether metadata is included in the response as well as the ids.")
    private boolean includeMetadata = true;
  }

  @Getter
  @Setter
  @Accessors(chain = true)
  @GridLayout(@GridLayout.Row("deleteAll"))
  @Documentation("Pinecone delete configuration.")
  public static class DeleteConfig implements Serializable {

    /**
     * Left at Java's default of false, which matches the form default.
     */
    @Option
    @DefaultValue("false")
    @Documentation("This indicates that all vectors in the index namespace should be deleted.")
    private boolean deleteAll;
  }
}
