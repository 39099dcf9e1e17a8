/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.schema;

public interface SchemaConfig<S> {

    Class<S> getSchemaClass();

    SchemaBuilder<S> getSchemaBuilder();

    SchemaContentProvider<S> getSchemaContentProvider();
}
