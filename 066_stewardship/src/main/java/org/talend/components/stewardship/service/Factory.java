/*
 * Static helpers that build record schemas and nullable string entries from a
 * RecordBuilderFactory; the private constructor keeps the class from being instantiated.
 */
package org.talend.components.stewardship.service;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Factory {

    /**
     * Reject schema layout, in this order: a nullable int status, then nullable string code,
     * title, detail and meta.
     */
    public static Schema buildRejectSchema(final RecordBuilderFactory factory) {
        return factory.newSchemaBuilder(Schema.Type.RECORD)
            .withEntry(factory.newEntryBuilder().withName("status").withType(Schema.Type.INT)
                .withNullable(true).build())
            .withEntry(newStringEntry(factory, "code"))
            .withEntry(newStringEntry(factory, "title"))
            .withEntry(newStringEntry(factory, "detail"))
            .withEntry(newStringEntry(factory, "meta")).build();
    }

    public static Schema.Entry newStringEntry(final RecordBuilderFactory factory, final String name) {
        return factory.newEntryBuilder().withName(name).withType(Schema.Type.STRING)
            .withNullable(true).build();
    }

    /**
     * Same as the two-argument form, but also attaches comment to the entry; UIActionService
     * passes a sprint field's description here.
     */
    public static Schema.Entry newStringEntry(final RecordBuilderFactory factory, final String name,
        final String comment) {
        return factory.newEntryBuilder().withName(name).withType(Schema.Type.STRING)
            .withNullable(true).withComment(comment).build();
    }
}
