/*
 * Declares two processors and reads the component Host's text listing to check the metadata their
 * annotations add: function type and scopes, display name, accepted types, required semantic
 * types, partition mode and the list option of the configuration. The second processor has none of
 * these extras, so its entry must show the default help page id and no display name.
 */
package org.talend.components.enricher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;

import org.junit.jupiter.api.Test;
import org.talend.components.extensions.AcceptedFields;
import org.talend.components.extensions.Function;
import org.talend.components.extensions.MaskDataList;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.components.extensions.SinglePartition;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

class EnrichersTest {

    @Test
    void hostListsTheMetadataOfTheRegisteredEnrichers() {
        // Each test builds its own Host and reads the whole listing; the listing is passed as the
        // assertion message, so a failure prints it.
        final String listing = new Host().components();
        assertTrue(listing.contains("Test/Mask (processor"), listing);
        assertTrue(listing.contains("processor::type = function"), listing);
        assertTrue(listing.contains("processor::function::scopes = COLUMN,LINE"), listing);
        assertTrue(listing.contains("processor::function::defaultLanguageDisplayName = Mask values"), listing);
        assertTrue(listing.contains("processor::accepted::dataTypes = string,int"), listing);
        assertTrue(listing.contains("processor::metadata::semanticTypes = true"), listing);
        assertTrue(listing.contains("processor::processing::partitionMode = SINGLE_PARTITION"), listing);
        assertTrue(listing.contains("configuration.list :: connectors::extensions::maskdatalist::value = MASK_DATA_LIST"), listing);
        assertTrue(listing.contains("(EnterpriseConnectorsExtCustomizer): org.talend.components.extensions.Function"), listing);
    }

    @Test
    void functionWithoutBundleKeysKeepsItsOtherMetadata() {
        final String listing = new Host().components();
        // Takes the text from the NoBundle entry to the end; if that entry is absent, indexOf
        // gives -1 and substring throws, which fails the test.
        final String other = listing.substring(listing.indexOf("Test/NoBundle"));
        assertTrue(other.contains("processor::function::helpPageId = NO_HELP_RESOURCE_AVAILABLE"), other);
        assertTrue(!other.contains("defaultLanguageDisplayName"), other);
    }

    /**
     * These five annotations produce the metadata lines checked in the first test.
     */
    @Function(scopes = { Function.Scope.COLUMN, Function.Scope.LINE })
    @AcceptedFields(dataTypes = { "string", "int" })
    @RequiredMetadata(semanticTypes = true)
    @SinglePartition
    @Processor(family = "Test", name = "Mask")
    public static class MaskProcessor implements Serializable {

        // The configuration is taken under the option name "configuration"; the MaskDataList field
        // in Config produces the configuration.list line.
        public MaskProcessor(@Option("configuration") final Config configuration) {
        }

        @ElementListener
        public void onElement(@Input final Record input) {
        }
    }

    /**
     * Carries only Function, with the CELL scope, and Processor.
     */
    @Function(scopes = Function.Scope.CELL)
    @Processor(family = "Test", name = "NoBundle")
    public static class NoBundleProcessor implements Serializable {

        @ElementListener
        public void onElement(@Input final Record input) {
        }
    }

    public static class Config implements Serializable {

        @Option
        @MaskDataList
        private String list;
    }
}
