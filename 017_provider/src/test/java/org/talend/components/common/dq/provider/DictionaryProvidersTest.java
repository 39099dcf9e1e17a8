/*
 * Tests both dictionary providers end to end: one reads a Maven-style repository laid out on the
 * local file system, the other downloads from a local producer server that checks a token. Each
 * dictionary is built in memory as a jar whose COLOUR values differ per version, so every
 * assertion shows which version was loaded. All providers share one temporary root folder, set
 * before any test runs, so downloaded jars and extracted indexes can be checked on disk
 * afterwards.
 */
package org.talend.components.common.dq.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;

import servers.dictionary.DictionaryProducerServer;

class DictionaryProvidersTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void root() {
        // getTenantRootFolder reads this property on each call, so setting it before any provider
        // exists puts every tenant folder inside the JUnit temporary directory instead of under
        // java.io.tmpdir.
        System.setProperty(DictionaryProvider.ROOT_FOLDER_PROPERTY, tmp.resolve("root").toString());
    }

    /**
     * Each line of categories.txt is "name|kind|values". For example, "red;green" gives a COLOUR
     * dictionary that holds both colours, and ZIP_FR is a regex category that is the same in every
     * version.
     */
    static byte[] dictionaryJar(final String colours) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("categories.txt"));
            zip.write(("COLOUR|DICT|" + colours + "\nZIP_FR|REGEX|[0-9]{5}\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void mavenRepositoryLatestVersionIsDownloadedOnceAndIndexed() throws IOException {
        // The versions sit under bucket, path, tenant and "semantics", matching the bucket
        // "dq-bucket", path "dictionaries" and tenant "t1" given to the credentials below. Each
        // version has its own folder holding semantics-<version>.jar.
        Path repo = tmp.resolve("repo/dq-bucket/dictionaries/t1/semantics");
        for (int v = 1; v <= 2; v++) {
            Files.createDirectories(repo.resolve(String.valueOf(v)));
            Files.write(repo.resolve(v + "/semantics-" + v + ".jar"), dictionaryJar(v == 1 ? "red" : "red;green"));
        }
        // The metadata names 2 as the latest, so create(0L) must resolve to version 2, the only
        // one that holds "green".
        Files.writeString(repo.resolve("maven-metadata.xml"),
                "<metadata><versioning><latest>2</latest><release>2</release></versioning></metadata>");
        MavenDictionaryProvider provider = new MavenDictionaryProvider(new MavenDictionaryProvider.SemanticS3Credentials(
                "eu-west-1", "dq-bucket", "u", "p", "dictionaries", "t1", tmp.resolve("repo").toUri().toString()));

        try (DeletableDictionarySnapshot latest = provider.create(0L)) {
            // "Green" only matches if the provider picked version 2 and the dictionary match
            // ignores case.
            assertTrue(latest.getCategoryMetadataByName("COLOUR").matches("Green"));
            assertTrue(latest.getCategoryMetadataByName("ZIP_FR").matches("75001"));
            // The regex demands exactly five digits, so "7500" with four must fail.
            assertFalse(latest.getCategoryMetadataByName("ZIP_FR").matches("7500"));
        }
        // The jar and its extracted index both stay under the tenant root after the snapshot is
        // closed.
        assertTrue(Files.isRegularFile(MavenDictionaryProvider.getDictionaryJarPath("t1", "2")));
        assertTrue(Files.isDirectory(MavenDictionaryProvider.getDictionaryIndexPath("t1", "2")));
        try (DeletableDictionarySnapshot first = provider.create(1L)) {
            // Version 1 holds only "red", so this shows an explicit version is honoured rather
            // than the latest already on disk.
            assertFalse(first.getCategoryMetadataByName("COLOUR").matches("green"));
        }
        // No version 7 exists in the repository, so create fails.
        assertThrows(RuntimeException.class, () -> provider.create(7L));
    }

    @Test
    void presignedUrlsGiveTheAskedVersionAndNeedTheToken() throws IOException {
        // The server accepts only requests carrying this token.
        DictionaryProducerServer server = new DictionaryProducerServer("pat-1");
        server.publish("t2", 1, dictionaryJar("red"));
        // Only versions 1 and 3 are published, so the latest is 3, whose COLOUR is "blue".
        server.publish("t2", 3, dictionaryJar("blue"));
        String url = server.start();
        try {
            PresignedURLDictionaryProvider.PresignedConfig config = PresignedURLDictionaryProvider.PresignedConfig.builder()
                    .tenantId("t2").personalTokenAccess("pat-1").producerUrl(url)
                    .temporaryFolder(tmp.resolve("presigned").toString()).build();
            PresignedURLDictionaryProvider provider = new PresignedURLDictionaryProvider(config,
                    new org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig());
            // No try-with-resources here, because the folder must still be checked after close.
            DeletableDictionarySnapshot latest = provider.create(0L);
            assertTrue(latest.getCategoryMetadataByName("COLOUR").matches("BLUE"));
            latest.close();
            assertFalse(Files.exists(latest.getFolder()), "extracted dictionary is deleted on close");
            try (DeletableDictionarySnapshot first = provider.create(1L)) {
                assertEquals("COLOUR", first.getCategoryMetadataByName("COLOUR").getName());
                assertTrue(first.getCategoryMetadataByName("COLOUR").matches("red"));
            }

            // Same tenant, URL and folder as above; only the token differs.
            PresignedURLDictionaryProvider wrongToken = new PresignedURLDictionaryProvider(
                    PresignedURLDictionaryProvider.PresignedConfig.builder().tenantId("t2").personalTokenAccess("bad")
                            .producerUrl(url).temporaryFolder(tmp.resolve("presigned").toString()).build(),
                    new org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig());
            // The refused download surfaces as an IllegalStateException whose message carries the
            // HTTP status 401.
            assertTrue(assertThrows(IllegalStateException.class, () -> wrongToken.create(0L)).getMessage().contains("401"));
        } finally {
            // Runs in finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }
}
