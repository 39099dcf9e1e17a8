/*
 * Finds the Hyper executables for the running operating system. It works out where
 * ExecutableReference was loaded from. A resource directory is used as it is, while a jar has its
 * archive unpacked next to it, once. On POSIX file systems it then marks hyperd and hyperdstarter
 * as executable. findHyperPath adds the OS folder and the hyper folder to that location and fails
 * if the result does not exist.
 */
package org.talend.components.tableau.hyper.service;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.ExecutableReference;
import org.talend.components.tableau.hyper.util.Utils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
@SuppressWarnings("squid:S1192")
public class HyperServiceDeployment extends BaseService {

	private static final long serialVersionUID = -8819471564443047693L;

	private static final String DIRECTORY_WITH_EXECUTABLES = "hyper";

	private static final String HYPERD = "hyperd";

	private static final String HYPERD_STARTER = "hyperdstarter";

	private static final String WINDOWS_FOLDER = "windows";

    private static final String MACOS_FOLDER = "macos";

    private static final String LINUX_FOLDER = "linux";

    @Service
    private I18n i18n;

    @Service
    private Utils utils;

    /**
     * On Linux, for example, the result is <library folder>/linux/hyper.
     */
    public Path findHyperPath() {
        final Path libraryFolder = findAndDeployLibraryFolder();
        log.debug(i18n.systemFoundHyperLibrary(libraryFolder.toString()));
        final Path hyperPath = libraryFolder.resolve(resolveOsDirectory()).resolve(DIRECTORY_WITH_EXECUTABLES);
        if (!Files.exists(hyperPath)) {
            throw new ComponentException(i18n.errorHyperCanFind(hyperPath.toString()));
        }
        return hyperPath;
    }
    /**
     * Knowing the provided jar, find out the path to the library folder.
     * @return library folder path. Not null.
     */
    @SneakyThrows
    private Path findAndDeployLibraryFolder() {
        final URL locationUrl = ExecutableReference.class.getProtectionDomain().getCodeSource().getLocation();
        final URI uri = locationUrl.toURI();
        final String scheme = uri.getScheme();
        // For file: URIs, Paths.get decodes the URI; any other scheme falls back to the raw URL
        // path.
        final File file = "file".equalsIgnoreCase(scheme) ? Paths.get(uri).toFile() : new File(locationUrl.getPath());
        final Path jarPath;
        if ("jar".equalsIgnoreCase(scheme)) {
            try {
                final String uriString = uri.toString();
                // For example, "jar:file:/opt/lib/x.jar!/" loses its first four characters
                // ("jar:") and is cut at "!/", giving "file:/opt/lib/x.jar". That path is then
                // rebuilt as a file URI from its host and path. Without "!/", the whole remainder
                // is kept.
                final int index = uriString.indexOf("!/");
                final URI newUri = new URI(uriString.substring(4, index == -1 ? uriString.length() : index));
                jarPath = Paths.get(new URI("file", newUri.getHost(), newUri.getPath(), null)).toAbsolutePath();
            }
            catch (URISyntaxException e) {
                throw new ComponentException(i18n.errorHyperCanResolveHyperFile(locationUrl.toString()), e);
            }
        }
        else if ("file".equalsIgnoreCase(scheme)) {
            if (file.exists()) {
                // A location ending in .jar is unpacked. Any other existing location is treated as
                // a folder that already holds the resources and is returned without unpacking.
                if (locationUrl.toString().endsWith(".jar")) { // packaged jar
                    jarPath = file.toPath();
                }
                else { // directory with the resources
                    return file.toPath();
                }
            }
            else {
                throw new ComponentException(i18n.errorHyperCanResolveHyperFile(locationUrl.toString()));
            }
        }
        else {
            throw new ComponentException(i18n.errorHyperCanResolveHyperFile(locationUrl.toString()));
        }
        // The archive is unpacked into the jar's own folder; a jar path with no parent cannot be
        // unpacked and throws.
        final Path destination = Optional.ofNullable(jarPath.getParent()) // The goal here is to unpackage hyperd zip files
                                         .orElseThrow(() -> new ComponentException(i18n.errorHyperCanResolveDestinationDir(jarPath.toString())));
        return unzipResourceArchive(jarPath, destination);
    }

    /**
     * Resolve the operating system directory, based on the "os.name" system property.
     *
     * @return "windows", "macos" or "linux" only.
     */
    private static String resolveOsDirectory() {
        // Any name that starts with Windows or Mac picks that folder; every other OS name falls
        // through to linux.
        final String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            return WINDOWS_FOLDER;
        } else if (os.startsWith("Mac")) {
            return MACOS_FOLDER;
        }
        // anything that is not windows nor mac is treated as linux
        return LINUX_FOLDER;
    }

    /**
     * Prevent concurrent access to the zip file to have a broken one.
     *
     * @param source      source of the resources
     * @param destination where to extract the resources
     * @return destination
     */
    @SneakyThrows
    private synchronized Path unzipResourceArchive(final Path source, final Path destination) {
        // Already-unpacked files are reused, so repeated process starts do not unpack again.
        // Because the method is synchronized, two threads using this instance cannot unpack at the
        // same time.
        if (hasNonEmptyHyperdFiles(destination)) {
            log.info(i18n.systemHyperdAlreadyUnPacked(destination.toString()));
            return destination;
        }
        log.info(i18n.systemHyperdExtracting(destination.toString()));
        utils.unpack(source, destination);
        // make hyperd and hyperdstarter executable (rwxrwxr-x)
        final boolean isPosixViewSupported =
            Files.getFileAttributeView(destination, PosixFileAttributeView.class) != null;
        if (isPosixViewSupported) {
            Files.walkFileTree(destination, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    final FileVisitResult fileVisitResult = super.visitFile(file, attrs);
                    // Matches the exact file names hyperd and hyperdstarter anywhere under the
                    // destination.
                    if (Optional.ofNullable(file.getFileName()).map(Path::toString)
                            .filter((p) -> p.equals(HYPERD) || p.equals(HYPERD_STARTER))
                            .isPresent()) {
                        log.debug(i18n.systemMakeFileExecutable(file.toString()));
                        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxrwxr-x"));
                    }
                    return fileVisitResult;
                }
            });
        }
        return destination;
    }

    /**
     * Returns true if exactly 4 non-empty files are found in the folders of interest of destination.
     * 
     * @param destination folder to check.
     * @return true if the hyperd files are already unpacked
     * @throws IOException if the folder can't be walked
     */
    private boolean hasNonEmptyHyperdFiles(final Path destination) throws IOException {
        // Counts the non-empty files whose containing directory is named after an OS folder or the
        // hyper folder. A stack of directory names holds the folder currently being walked.
        class HyperdFindVisitor extends SimpleFileVisitor<Path> {

            /**
             * The numbers of non empty files found
             */
            @Getter
            int nonEmptyHyperdFileCounter = 0;

            final Deque<String> stack = new ArrayDeque<>(5);

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                final Path fileName = dir.getFileName();
                stack.addLast(fileName.toString());
                // The destination itself is always entered; below it, only windows, linux, macos
                // and hyper folders are entered, and every other subtree is skipped.
                if (Objects.equals(destination, dir) || isFolderOfInterest(fileName.toString())) {
                    return super.preVisitDirectory(dir, attrs);
                }
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                stack.removeLast();
                return super.postVisitDirectory(dir, exc);
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                // A file counts only when its closest enclosing directory on the stack is a folder
                // of interest. Zero-size files are logged as errors and not counted.
                if (!attrs.isDirectory() && !stack.isEmpty() && isFolderOfInterest(stack.peekLast())) {
                    if (attrs.size() != 0) {
                        nonEmptyHyperdFileCounter++;
                    } else {
                        log.error(i18n.systemFileHasZeroSize(file.getFileName().toString()));
                    }
                }
                return super.visitFile(file, attrs);
            }

            private boolean isFolderOfInterest(final String fileName) {
                return fileName.equals(WINDOWS_FOLDER) || fileName.equals(LINUX_FOLDER) || fileName.equals(MACOS_FOLDER)
                        || fileName.equals(DIRECTORY_WITH_EXECUTABLES);
            }
        }
        final HyperdFindVisitor hyperdFindVisitor = new HyperdFindVisitor();
        // Follows no symbolic links and descends at most four levels below the destination.
        Files.walkFileTree(destination, EnumSet.noneOf(FileVisitOption.class), 4, hyperdFindVisitor);
        // the unpacked archive is expected to hold exactly 4 non-empty files in the folders of interest
        return hyperdFindVisitor.getNonEmptyHyperdFileCounter() == 4;
    }

}
