/*
 * Immutable holder, built with set-prefixed builder methods, that groups an entity definition with
 * the record mapper builder and the typed dataset that belong to it.
 */
package org.talend.components.jdbc.ee.tea;

import lombok.Builder;
import lombok.Getter;

import org.talend.components.jdbc.dataset.BaseDataSet;
import org.talend.components.jdbc.ee.tea.mappers.RecordMapper;
import org.talend.sdk.tea.v3.EntityDefinition;

@Getter
@Builder(setterPrefix = "set")
public class EntityDefinitionDetails<D extends BaseDataSet> {

    private final EntityDefinition entityDefinition;

    private final RecordMapper.Builder recordMapperBuilder;

    private final D dataset;
}
