/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/** One of several schemas. */
public class ChoiceMqlSchema extends AbstractMqlSchema {

    private final List<MqlSchema> choiceTypes;

    public ChoiceMqlSchema(final List<MqlSchema> choiceTypes) {
        this.choiceTypes = choiceTypes;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.CHOICE;
    }

    @Override
    public List<MqlSchema> getChoiceTypes() {
        return choiceTypes;
    }
}
