// Stand-in for the maker's semantic library type DeletableDictionarySnapshot: a snapshot opened from
// a folder on disk, shared by reference counting (bind / close); the last close deletes the folder
// when the snapshot was opened as deletable.
package org.talend.dataquality.semantic.snapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.talend.dataquality.semantic.model.DQCategory;

public class DeletableDictionarySnapshot extends DictionarySnapshot {

    private final Path folder;

    private final boolean deleteOnClose;

    private final AtomicInteger users = new AtomicInteger(1);

    public DeletableDictionarySnapshot(final Map<String, DQCategory> categories, final Path folder,
            final boolean deleteOnClose) {
        super(categories);
        this.folder = folder;
        this.deleteOnClose = deleteOnClose;
    }

    public Path getFolder() {
        return folder;
    }

    /** One more user of this snapshot; each user closes it once. */
    public DeletableDictionarySnapshot bind() {
        if (users.getAndIncrement() <= 0) {
            throw new IllegalStateException("Dictionary snapshot is closed");
        }
        return this;
    }

    @Override
    public void close() {
        if (users.decrementAndGet() != 0) {
            return;
        }
        super.close();
        if (deleteOnClose && Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
