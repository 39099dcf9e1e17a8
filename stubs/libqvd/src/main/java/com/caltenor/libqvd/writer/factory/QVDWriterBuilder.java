// Stand-in for the QVD library's writer factory: a destination, the table metadata and the writer settings.
package com.caltenor.libqvd.writer.factory;

import java.nio.channels.WritableByteChannel;

import com.caltenor.libqvd.writer.api.QVDWriter;
import com.caltenor.libqvd.writer.impl.QVDFileWriter;

import lombok.Builder;
import lombok.Getter;

public final class QVDWriterBuilder {

    public enum Mode {
        /** Rows kept in memory until written. */
        MEMORY,
        /** Rows kept in a temporary file until written. */
        MIXED_MEMORY_DB
    }

    /** Where the QVD bytes go. */
    public interface Destination {

        WritableByteChannel channel();
    }

    @Getter
    @Builder
    public static final class Metadata {

        private final int qvBuildNo;

        private final String creatorDoc;

        private final String tableName;
    }

    @Getter
    @Builder
    public static final class WriterSettings {

        @Builder.Default
        private final Mode mode = Mode.MEMORY;

        @Builder.Default
        private final boolean enableDeduplication = true;

        private final boolean directBuffer;
    }

    private Destination destination;

    private Metadata metadata = Metadata.builder().tableName("").creatorDoc("").build();

    private WriterSettings settings = WriterSettings.builder().build();

    private QVDWriterBuilder() {
    }

    public static QVDWriterBuilder create() {
        return new QVDWriterBuilder();
    }

    public static Destination newDestination(final WritableByteChannel channel) {
        return () -> channel;
    }

    public QVDWriterBuilder destination(final Destination destination) {
        this.destination = destination;
        return this;
    }

    public QVDWriterBuilder metadata(final Metadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public QVDWriterBuilder settings(final WriterSettings settings) {
        this.settings = settings;
        return this;
    }

    public QVDWriter build() {
        if (destination == null) {
            throw new IllegalStateException("No QVD destination given");
        }
        return new QVDFileWriter(destination.channel(), metadata, settings);
    }
}
