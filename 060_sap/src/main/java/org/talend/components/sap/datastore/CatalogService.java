package org.talend.components.sap.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/** Where the gateway's catalog service lives, relative to the root URL (filled in by the guess action). */
@Data
public class CatalogService implements Serializable {

    /**
     * The tests use "/sap/opu/odata/IWFND/CATALOGSERVICE" for V2, which is also what the guess
     * action returns.
     */
    @Option
    @Documentation("Path of the catalog service.")
    private String path;
}
