// Stand-in for the maker's dictionary-provider type IndexFolderProvider: names the folder a fetched
// dictionary is extracted to (a fresh name by default).
package org.talend.tsd.dictionary.provider.service;

import java.util.UUID;

import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;

public class IndexFolderProvider {

    protected String nextFolder(final SemanticArtifactDetails artifactDetails) {
        return artifactDetails.getVersion() + "-" + UUID.randomUUID();
    }
}
