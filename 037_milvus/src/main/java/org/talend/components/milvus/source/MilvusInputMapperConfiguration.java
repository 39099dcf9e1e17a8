/*
 * Holds the settings the Milvus input source reads when it starts: which dataset to read, whether
 * to run a query or a vector search, a filter expression, paging, the query vectors for search,
 * and whether to load the collection first. The two grid layouts split these options between a
 * main tab and an Advanced tab.
 */
package org.talend.components.milvus.source;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.milvus.common.InputOperation;
import org.talend.components.milvus.dataset.MilvusDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
        @GridLayout(value = {@GridLayout.Row("dataset"), @GridLayout.Row("inputOperation"), @GridLayout.Row("data"),
                @GridLayout.Row("filter"), @GridLayout.Row({"limit", "offset"})}),
        @GridLayout(names = "Advanced", value = {@GridLayout.Row("dataset"), @GridLayout.Row({"loadCollection"})})})
@Documentation("Milvus Input Mapper Configuration")
public class MilvusInputMapperConfiguration implements Serializable {

    @Option
    @Documentation("Milvus Dataset.")
    private MilvusDataset dataset;

    @Option
    @Documentation("Data Operation.")
    private InputOperation inputOperation = InputOperation.QUERY;

    @Option
    @Documentation("Filter.")
    private String filter;

    // Sent only when above zero, so the default of 0 skips nothing.
    @Option
    @Documentation("Offset.")
    private Integer offset = 0;

    // Used as the query limit or as the search topK, and sent only when above zero.
    @Option
    @Documentation("Limit.")
    private Integer limit = 10;

    // A JSON array of numbers, or an array of such arrays, each parsed into one query vector.
    @Option
    @ActiveIf(target = "inputOperation", value = {"SEARCH"})
    @Documentation("Data.")
    private String data;

    @Option
    @Documentation("Load Collection.")
    private boolean loadCollection;
}
