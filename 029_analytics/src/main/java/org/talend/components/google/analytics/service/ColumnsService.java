/*
 * Supplies the dimension and metric suggestion lists for the component's configuration UI. Both
 * suggestion actions go through getSuggestions, which fetches the whole column catalogue through
 * GAService on each call. It keeps only columns of the requested type that are neither deprecated
 * nor templatized, labels each as "uiName (id)" and sorts by that label. GAService builds its
 * field mask from the ColumnAttribute keys, so adding an attribute there also requests it from the
 * API.
 */
package org.talend.components.google.analytics.service;

import com.google.api.services.analytics.model.Column;
import com.google.api.services.analytics.model.Columns;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;

@Slf4j
@Service
public class ColumnsService implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LIST_DIMENSIONS_ACTION = "GA_LIST_DIMENSIONS";

    public static final String LIST_METRICS_ACTION = "GA_LIST_METRICS";

    /**
     * Positional format with uiName first and id second; for example, uiName "Users" and id "u1"
     * give "Users (u1)".
     */
    private static final String COLUMN_UI_NAME = "%1$s (%2$s)";

    @Service
    protected GAService gaService;
    @Service
    protected I18nMessage i18n;

    @Suggestions(LIST_DIMENSIONS_ACTION)
    public SuggestionValues listDimensions() {
        return getSuggestions(ColumnType.DIMENSION);
    }

    @Suggestions(LIST_METRICS_ACTION)
    public SuggestionValues listMetrics() {
        return getSuggestions(ColumnType.METRIC);
    }

    /**
    * Gets suggestion values for property attribute columnType.name().
    * 
    * @param columnType the property attribute: DIMENSION or METRIC
    * @return A list (SuggestionValues) of dimension or metric columns
    */
    private SuggestionValues getSuggestions(ColumnType columnType) {
        final Columns columns = getColumns();
        // A failed fetch arrives here as null, so the user sees an empty list instead of an error.
        if (columns != null && columns.getItems() != null) {

            // Columns without attributes are dropped before the other predicates, because each of
            // them reads the attribute map.
            final List<SuggestionValues.Item> items = columns.getItems().stream() //
                    .filter(column -> column != null && column.getAttributes() != null //
                            && isColumnOfType(column, columnType) //
                            && !isColumnDeprecated(column) //
                            && !isColumnTemplatized(column)) //
                    .map(column -> new SuggestionValues.Item(column.getId(), getColumnFullUiName(column))) //
                    .sorted(getSuggestionsComparator()) //
                    .collect(Collectors.toList());

            // The false flag marks the result as not cacheable.
            return new SuggestionValues(false, items);
        }

        return new SuggestionValues(false, Collections.emptyList());
    }

    /**
    * Gets the columns (dimensions and metrics) available in Google Analytics.
    * 
    * @return The Columns object containing the columns available in Google Analytics
    */
    private Columns getColumns() {
        Columns columns = null;

        // Only IOException is absorbed and logged as a warning. Runtime failures, such as a
        // ComponentException from transport setup, still propagate to the caller.
        try {
            columns = gaService.getColumns();
        } catch (IOException e) {
            log.warn(i18n.errorListColumns(e.getMessage()), e);
        }

        return columns;
    }

    protected boolean isColumnOfType(Column column, ColumnType columnType) {
        final String columnTypeAttribute = column.getAttributes().get(ColumnAttribute.TYPE.getKey());
        // The comparison ignores case, so the attribute "dimension" matches DIMENSION. A missing
        // type attribute compares as false and excludes the column.
        return columnType.name().equalsIgnoreCase(columnTypeAttribute);
    }

    protected boolean isColumnDeprecated(Column column) {
        final String columnStatusAttribute = column.getAttributes().get(ColumnAttribute.STATUS.getKey());
        return ColumnStatus.DEPRECATED.name().equalsIgnoreCase(columnStatusAttribute);
    }

    protected boolean isColumnTemplatized(Column column) {
        final String minTemplateIndex = column.getAttributes().get(ColumnAttribute.MIN_TEMPLATE_INDEX.getKey());
        final String maxTemplateIndex = column.getAttributes().get(ColumnAttribute.MAX_TEMPLATE_INDEX.getKey());

        // A column counts as templatized only when both bounds are present. A column with just one
        // bound stays in the list.
        return !StringUtils.isEmpty(minTemplateIndex) && !StringUtils.isEmpty(maxTemplateIndex);
    }

    protected String getColumnFullUiName(Column column) {
        final String id = column.getId();
        final String columnUiNameAttribute = column.getAttributes().get(ColumnAttribute.UI_NAME.getKey());

        return String.format(ColumnsService.COLUMN_UI_NAME, columnUiNameAttribute, id);
    }

    protected Comparator<SuggestionValues.Item> getSuggestionsComparator() {
        // Labels sort in natural String order, which is case-sensitive, so upper-case labels come
        // before lower-case ones.
        return Comparator.comparing(SuggestionValues.Item::getLabel);
    }

    enum ColumnType {
        DIMENSION,
        METRIC
    }

    enum ColumnStatus {
        DEPRECATED
    }

    enum ColumnAttribute {
        TYPE("type"),
        STATUS("status"),
        UI_NAME("uiName"),
        MIN_TEMPLATE_INDEX("minTemplateIndex"),
        MAX_TEMPLATE_INDEX("maxTemplateIndex");

        private String key;

        ColumnAttribute(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Joins the keys in declaration order, giving
         * "type,status,uiName,minTemplateIndex,maxTemplateIndex" for GAService's column field
         * mask.
         */
        public static String getAllAttributes() {
            return Arrays.stream(ColumnAttribute.values()) //
                    .map(ColumnAttribute::getKey) //
                    .collect(Collectors.joining(","));
        }
    }

}
