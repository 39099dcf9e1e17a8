// Stand-in for the maker's HTTP connector: the whole configuration of a call (dataset, error handling, HTTP version).
package org.talend.components.http.configuration;

import java.io.Serializable;

import lombok.Data;

@Data
public class RequestConfig implements Serializable {

    private Dataset dataset;

    /** A status outside 2xx raises an exception instead of giving the answer as output. */
    private boolean dieOnError;

    private HttpVersion httpVersion;

    /** A 2xx answer's body is also written to directoryToSave (file attachmentFileName, else the URL's last segment). */
    private boolean downloadFile;

    private String directoryToSave;

    private boolean specifyFileName;

    private String attachmentFileName;
}
