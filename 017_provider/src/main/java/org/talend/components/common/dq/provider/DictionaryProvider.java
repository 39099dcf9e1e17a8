package org.talend.components.common.dq.provider;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;

/**
 * Base of the semantic dictionary providers: a provider builds the dictionary snapshot of one version.
 * Downloads and extracted dictionaries of a tenant live under its root folder,
 * {@code <dq.dictionary.root or java.io.tmpdir/dq-dictionaries>/<tenantId>}.
 */
public abstract class DictionaryProvider {

    public static final String ROOT_FOLDER_PROPERTY = "dq.dictionary.root";

    /**
     * Version 0 asks for the latest version; the handler passes 0 when no version is configured.
     */
    protected abstract DeletableDictionarySnapshot create(Long dictionaryVersion);

    public static Path getTenantRootFolder(final String tenantId) {
        final String root = System.getProperty(ROOT_FOLDER_PROPERTY,
                Paths.get(System.getProperty("java.io.tmpdir"), "dq-dictionaries").toString());
        // The property is read on every call, so it can be changed before a download. E.g. root
        // /tmp/dq-dictionaries and tenant t1 give /tmp/dq-dictionaries/t1.
        return Paths.get(root, tenantId).toAbsolutePath();
    }
}
