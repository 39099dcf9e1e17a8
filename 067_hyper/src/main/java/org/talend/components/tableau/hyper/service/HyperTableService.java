/*
 * Makes sure a Hyper table for a dataset exists and returns its definition.
 * createAndGetTableDefinition first creates the dataset's schema and table in the connection's
 * catalog when they are absent. It then reads back the definition the catalog holds, so an
 * existing table keeps its own columns even when the Talend schema differs. The private helper
 * builds the proposed columns by mapping the Talend schema through mappingService and, when the
 * dataset lists column names, keeping only those.
 */
package org.talend.components.tableau.hyper.service;

import com.vallalor.hyperapi.Catalog;
import com.vallalor.hyperapi.Connection;
import com.vallalor.hyperapi.SchemaName;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TableName;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.components.tableau.hyper.dataset.TableauDataset;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Implements helper functions for handling TableauHyper tables.
 */
@Service
public class HyperTableService extends BaseService {

    private static final long serialVersionUID = -8427382374951510152L;

    @Service
    private HyperMappingService mappingService;

    public TableDefinition createAndGetTableDefinition(final TableauDataset dataset, final Connection connection,
            final Schema talendSchema) {
        final Catalog catalog = connection.getCatalog();
        final SchemaName schemaName = new SchemaName(dataset.getSchemaName());
        catalog.createSchemaIfNotExists(schemaName);
        // If the table already exists this call leaves it untouched, so the proposed columns only
        // shape a table created here.
        catalog.createTableIfNotExists(createTableDefinition(dataset, talendSchema));

        // Prefer the table definition stored in the catalog; create the table only if it is still missing.
        return catalog.getTableNames(schemaName)
                      .stream()
                      .filter(name -> name.getName().getUnescaped().equals(dataset.getTableName()))
                      .findAny()
                      .map(catalog::getTableDefinition)
                      .orElseGet(() -> {
                          final TableDefinition td = createTableDefinition(dataset, talendSchema);
                          catalog.createTable(td);
                          return td;
                      });
    }

    private TableDefinition createTableDefinition(final TableauDataset dataset, final Schema schema) {
        // An empty dataset column list keeps every mapped column. Example: a dataset list [id,
        // name] and Talend fields id, name, age give columns id and name, in the mapped order
        // rather than the list's order.
        final Set<String> definedSchema = new HashSet<>(dataset.getSchema());
        final List<TableDefinition.Column> columnsFromSchema = mappingService.createTableDefinition(schema);
        final List<TableDefinition.Column> columns = definedSchema.isEmpty()
                ? columnsFromSchema
                : columnsFromSchema.stream()
                                   .filter(column -> definedSchema.contains(column.getName().getUnescaped()))
                                   .collect(Collectors.toList());
        return new TableDefinition(new TableName(dataset.getSchemaName(), dataset.getTableName()), columns);
    }
}
