/*
 * Packs a rules JSON file that sits in a directory, together with a generated class, into one jar
 * written beside it. saveAttachmentToJar builds the JSON path and takes the rule version from the
 * directory's last path segment. It derives the jar name from both, then writes a "rules.json"
 * entry from the file. A second class entry follows, filled with the bytes that
 * QlikTalendRulesFileLocationDump.dump returns for that version. The source JSON is deleted only
 * after the jar has been finished.
 */
package org.talend.components.dataqualityrule.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.http.configuration.RequestConfig;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
public class DQRuleAttachmentService implements Serializable {

    /**
     * Adds File.separator only when the directory does not already end in "/" or "\", so
     * "/data/v2" with "rules.json" gives "/data/v2/rules.json", and so does "/data/v2/".
     */
    protected String getResultAttachmentFilePathNoReplace(String directoryToSave, final String attachmentName) {
        final String writingDirectory = directoryToSave;
        String fileOutputAbsolutePath;
        if (!writingDirectory.endsWith("/") && !writingDirectory.endsWith("\\")) {
            fileOutputAbsolutePath = writingDirectory + File.separator + attachmentName;
        } else {
            fileOutputAbsolutePath = writingDirectory + attachmentName;
        }
        return fileOutputAbsolutePath;
    }

    /**
     * compress the qlik json file into a jar from the response
     *
     * @param config             the request Config
     */
    public void saveAttachmentToJar(RequestConfig config) {
        String attachmentName = config.getAttachmentFileName();
        String resultFileName = getResultAttachmentFilePathNoReplace(
                config.getDirectoryToSave(), attachmentName);
        // The version is the text after the last File.separator, so a directory ending in a
        // separator yields an empty version.
        String ruleVersion = this.getRuleVersion(config.getDirectoryToSave());
        String jarName = this.convertJarName(config.getDirectoryToSave(), resultFileName);
        File sourceFile = new File(resultFileName);
        boolean jarWritten = false;
        // The false flag truncates any jar already at that path instead of appending to it.
        try (final JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarName, false));
             final InputStream fis = new ByteArrayInputStream(QlikTalendRulesFileLocationDump.dump(ruleVersion))) {

            // doCompressJson reports failures as UncheckedIOException, which the IOException catch
            // below does not intercept; jarWritten then stays false and the source file is kept.
            this.doCompressJson(sourceFile, jos);
            this.doCompressClass(fis,jos,ruleVersion);

            // Closes the class entry, and finish writes the jar's central directory before the
            // streams are closed.
            jos.closeEntry();
            jos.finish();
            jarWritten = true;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new UncheckedIOException(e.getMessage(), e);
        } finally {
            // The source json is removed only once the jar was written, if it can be deleted.
            if (jarWritten && sourceFile.exists() && !sourceFile.delete()) {
                log.warn("delete file failed: {}", sourceFile.getAbsolutePath());
            }
        }
    }

    private String convertJarName(String directoryToSave, String resultFileName) {
        String ruleVersion =getRuleVersion(directoryToSave);
        // Keeps everything before the last "rules.json" and appends the jar name and version, e.g.
        // "/data/v2/rules.json" becomes "/data/v2/qlikrules-v2.jar". The path must contain
        // "rules.json", otherwise lastIndexOf gives -1 and substring throws.
        return resultFileName.substring(0, resultFileName.lastIndexOf("rules.json")) + DQRuleConstant.MAVEN_JAR_NAME + "-" +ruleVersion+ ".jar";
    }

    public String getRuleVersion(String directoryToSave){
        return directoryToSave.substring(directoryToSave.lastIndexOf(File.separator)+1);
    }

    /**
     * Copies the file into a "rules.json" entry in 1 KB chunks. A missing or unreadable file is
     * logged and reported as an UncheckedIOException.
     */
    private void doCompressJson(File sourceFile, JarOutputStream jos){
        byte[] jsonBytes = null;
        try ( final FileInputStream sourceFileInputStream = new FileInputStream(sourceFile)) {
            final JarEntry jsonEntry = new JarEntry("rules.json");
            jos.putNextEntry(jsonEntry);
            jsonBytes = new byte[1024];

            int readCount;
            while ((readCount = sourceFileInputStream.read(jsonBytes)) != -1) {
                jos.write(jsonBytes, 0, readCount);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Errors propagate to saveAttachmentToJar, which wraps them. The entry is left open for the
     * caller to close.
     */
    private void doCompressClass(InputStream fis, JarOutputStream jos,String ruleVersion) throws IOException {
        final JarEntry jarEntry = new JarEntry(
                "org/talend/components/dataqualityrule/service/insert/QlikTalendRulesFileLocation" + ruleVersion + ".class");
        byte[] classBytes = new byte[1024];
        // putNextEntry also closes the "rules.json" entry left open by doCompressJson, so this
        // call must come after it.
        jos.putNextEntry(jarEntry);

        int readCount;
        while ((readCount = fis.read(classBytes)) != -1) {
            jos.write(classBytes, 0, readCount);
        }
    }

}
