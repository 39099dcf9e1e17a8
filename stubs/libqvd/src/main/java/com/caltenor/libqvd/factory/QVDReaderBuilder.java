// Stand-in for the QVD library's reader factory: builds a reader of one QVD file.
package com.caltenor.libqvd.factory;

import java.nio.file.Path;

import com.caltenor.libqvd.api.QVDReader;

public final class QVDReaderBuilder {

    private Path path;

    private boolean loadOnlyHeader;

    private QVDReaderBuilder() {
    }

    public static QVDReaderBuilder create() {
        return new QVDReaderBuilder();
    }

    public QVDReaderBuilder withPath(final Path path) {
        this.path = path;
        return this;
    }

    public QVDReaderBuilder withLoadOnlyHeader(final boolean loadOnlyHeader) {
        this.loadOnlyHeader = loadOnlyHeader;
        return this;
    }

    public QVDReader build() {
        if (path == null) {
            throw new IllegalStateException("No QVD path given");
        }
        return new QVDReader(path, loadOnlyHeader);
    }
}
