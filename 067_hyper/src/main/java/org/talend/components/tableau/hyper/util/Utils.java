/*
 * Helpers for file handling and class-loader switching. They cover deleting a tree, creating
 * parent directories, building random paths under java.io.tmpdir, unzipping with zip4j, and
 * running a Callable under a given context class loader. The instance methods take their error
 * messages from the injected I18n service, while the two static methods do not need it.
 */
package org.talend.components.tableau.hyper.util;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.lang3.RandomStringUtils;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

@Service
@Slf4j
public class Utils implements Serializable {


    private static final String SYSTEM_PROPERTY_JAVA_IO_TMPDIR = "java.io.tmpdir";

    @Service
    private I18n i18n;

    public static void delete(final Path path) throws IOException {
        // Files in a directory are visited before postVisitDirectory runs, so each directory is
        // already empty when it is deleted; any delete failure throws and stops the walk.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

        });
    }

    public void createParentDirectories(final Path currentPath) throws IOException {
        Path parent = currentPath.getParent();
        // A root or a bare relative name has no parent, so there is nothing to create.
        if (parent == null) {
            return;
        }

        try {
            Files.createDirectories(parent);
        } catch (IOException e) {
            log.error(i18n.errorCantCreateDirectory(currentPath.toString()), e);
            // The error is logged and then rethrown, so callers still see the failure.
            throw e;
        }
    }


    public String newTmpFilePath() {
        return newTmpFilePath(generateRandomName());
    }

    public String generateRandomName() {
        return generateRandomName("");
    }

    public String generateRandomName(String end) {
        // With end ".hyper", the result is the current millis, an underscore, ten random letters,
        // then ".hyper".
        return System.currentTimeMillis() + "_" + RandomStringUtils.randomAlphabetic(10) + end;
    }

    public String newTmpFilePath(String... name) {
        // Slashes and double quotes become underscores, so "a/b" yields the single segment "a_b"
        // instead of a subdirectory.
        String[] more = Stream.of(name).map(it -> it.replaceAll("/|\"",
                "_")).toArray(String[]::new);

        // The names are joined as child segments under the temp directory; if the property is
        // unset, a ComponentException is thrown.
        return Optional.ofNullable(System.getProperty(SYSTEM_PROPERTY_JAVA_IO_TMPDIR)).map(
                it -> Paths
                        .get(it,
                                more)
                        .toAbsolutePath().toString())
                .orElseThrow(
                        () -> new ComponentException(
                                i18n.errorCantFindTmpDir("java.io.tmpdir")));
    }

    public void unpack(final Path source, final Path destination) {
        try (ZipFile zipFile = new ZipFile(source.toFile())) {
            zipFile.extractAll(destination.toFile().getAbsolutePath());
        } catch (IOException e) {
            // The failure is only logged and not thrown, so the caller cannot tell whether
            // extraction succeeded.
            log.error(i18n.errorCantUnPackArchive(source.toString(), destination.toString()), e);
        }
    }

    @SneakyThrows
    public static <T> T invokeInLoader(final Callable<T> callable, final ClassLoader loader) {
        final ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // SneakyThrows lets checked exceptions from call propagate without being declared.
            return callable.call();
        } finally {
            // The previous loader is restored even when the callable throws.
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
