/*
 * Supplies UI actions for the S3 component: region suggestions taken unchanged from the shared
 * parent, and two fixed record schemas built with the injected record builder factory. Neither
 * schema depends on the dataset passed in, so every call returns the same entry names and types.
 */
package org.talend.components.s3.service;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUIAction;
import org.talend.components.s3.dataset.S3Dataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;

@Service
@Slf4j
public class UIActionService extends CommonUIAction {

    /**
     * Injected by the framework; the package-level setter lets code in the same package supply a
     * factory directly. Both schema methods dereference it, so it must be set before they run.
     */
    @Service
    @Setter(AccessLevel.PACKAGE)
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * The override only delegates; what it adds is the suggestion annotation under which the
     * parent's regions are served.
     */
    @Override
    @Suggestions("ACTION_SUGGESTION_REGION")
    public SuggestionValues suggestionRegions() {
        return super.suggestionRegions();
    }

    @DiscoverSchema("BucketListSchema")
    public Schema fixedBucketListSchema(@Option final S3Dataset dataset) {
        // The dataset is not read; the schema always holds one string entry, BUCKET_NAME.
        return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("BUCKET_NAME").withType(Schema.Type.STRING).build())
                .build();
    }

    @DiscoverSchema("ListSchema")
    public Schema fixedListSchema(@Option final S3Dataset dataset) {
        // Eight entries in fixed order: size is a long, last-modified is a datetime, and the other
        // six are strings.
        return recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD)
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_BUCKET").withType(Schema.Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_KEY").withType(Schema.Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_SIZE").withType(Schema.Type.LONG).build())
                .withEntry(
                        recordBuilderFactory.newEntryBuilder().withName("CURRENT_LASTMODIFIED").withType(Schema.Type.DATETIME).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_OWNER").withType(Schema.Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_OWNER_ID").withType(Schema.Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_ETAG").withType(Schema.Type.STRING).build())
                .withEntry(recordBuilderFactory.newEntryBuilder().withName("CURRENT_STORAGECLASS").withType(Schema.Type.STRING).build())
                .build();
    }

}
