/*
 * Resolves a module's Maven URI to a connector jar on local disk and returns that module plus the
 * modules listed in the jar's TALEND-INF/dependencies.txt entry. getLookupModuleNeeded drives the
 * flow. It clones the module and asks findConnectorFile for the jar, which may rewrite the clone
 * to the highest version found locally. getConnectorDependencies then turns each parsed line into
 * a new ModuleNeeded. Results are memoized per caller-supplied Maven URI in an instance map, and
 * readZipFile with main only print the dependencies file.
 */
package org.talend.studio.components.tck.dataprep.service;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.general.ModuleNeeded;
import org.talend.core.model.process.IDataPrepLookupService;
import org.talend.core.runtime.maven.MavenArtifact;
import org.talend.core.runtime.maven.MavenUrlHelper;
import org.talend.designer.maven.utils.PomUtil;

public class DataPrepLookupService implements IDataPrepLookupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataPrepLookupService.class);

    /**
     * Keyed by the caller's original Maven URI, not the possibly re-versioned one, so a repeat
     * call with the same URI returns the very same list instance.
     */
    private Map<String, List<ModuleNeeded>> dataCache = new HashMap<>();

    @Override
    public List<ModuleNeeded> getLookupModuleNeeded(ModuleNeeded moudule) {
        if (dataCache.containsKey(moudule.getMavenUri())) {
            return dataCache.get(moudule.getMavenUri());
        }
        // Work on a clone because findConnectorFile may change its URI and name; the caller's
        // module stays unchanged and its URI remains the cache key.
        ModuleNeeded clonedModule = moudule.clone();
        List<ModuleNeeded> list = new ArrayList<ModuleNeeded>();
        list.add(clonedModule);
        File connectorFile = findConnectorFile(clonedModule);
        if (connectorFile != null) {
            try {
                list.addAll(getConnectorDependencies(connectorFile));
                // Caching happens only after dependencies are read; a missing jar or a read
                // failure returns just the cloned module and stores nothing, so the next call
                // tries again.
                dataCache.put(moudule.getMavenUri(), list);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        } else {
            LOGGER.error("Can't find connector file for moudule:" + moudule.getMavenUri());
        }
        return list;
    }

    private File findConnectorFile(ModuleNeeded moudule) {
        MavenArtifact artifact = MavenUrlHelper.parseMvnUrl(moudule.getMavenUri());
        File connectorFile = null;
        // A URI that cannot be parsed into an artifact falls through to return null.
        if (artifact != null) {
            String filePath = PomUtil.getArtifactFullPath(artifact);
            connectorFile = new File(filePath);
            if (connectorFile.exists()) {
                return connectorFile;
            }
            // Two levels up from the expected jar is the folder holding one subfolder per version,
            // following the Maven local-repository layout of group/artifact/version/file.
            File artifactFolder = connectorFile.getParentFile().getParentFile();
            if (artifactFolder.exists() && artifactFolder.isDirectory()) {
                File[] files = artifactFolder.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File current, String name) {
                        File componentFile = new File(current, name);
                        if (componentFile.isDirectory()) {
                            // Keep only version folders that directly contain a file whose name
                            // matches the jar pattern; subfolders are not searched.
                            List<File> findFileByNameList = DataPrepLookupService.findFileByName(componentFile, "\\S+.jar", false);
                            if (findFileByNameList.size() > 0) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                if (files.length > 0) {
                    // compare which version is higher.

                    String maxVersion = null;
                    // Keep the folder name that no other folder compares higher than, so the order
                    // in which listFiles returns the folders does not matter.
                    for (File file : files) {
                        if (maxVersion == null) {
                            maxVersion = file.getName();
                        } else {
                            if (compareVersion(maxVersion, file.getName()) < 0) {
                                maxVersion = file.getName();
                            }
                        }
                    }
                    LOGGER.info("Use connector version: {} for moudule: {}", maxVersion, artifact.toString());
                    // The chosen folder name becomes the artifact version, the clone is rewritten
                    // to match, and the path is rebuilt; the returned file is not checked for
                    // existence.
                    artifact.setVersion(maxVersion);
                    replaceMouduleVersion(moudule, artifact);
                    return new File(PomUtil.getArtifactFullPath(artifact));
                }
            }
        }
        return null;
    }

    private void replaceMouduleVersion(ModuleNeeded moudule, MavenArtifact artifact) {
        // URI and module name are both regenerated from the updated artifact so they stay
        // consistent with the new version.
        String mvnURL = MavenUrlHelper.generateMvnUrl(artifact);
        moudule.setMavenUri(mvnURL);
        moudule.setModuleName(artifact.getFileName());
    }

    /**
     * compareVersion: delegates to MavenArtifact.compareVersion
     */
    public static int compareVersion(String version1, String version2) {
        // findConnectorFile reads a negative result as version1 being lower than version2.
        return MavenArtifact.compareVersion(version1, version2);
    }

    private static List<File> findFileByName(File dir, final String regex, final boolean recursive) {
        final List<File> fileList = new ArrayList<>();
        if (dir.isDirectory()) {

            // The filter is used only for its side effect: matches are added to fileList, and the
            // array that listFiles returns is ignored.
            dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File current, String name) {
                    // The pattern must match the whole file name, not just a part of it.
                    Pattern p = Pattern.compile(regex);
                    if (p.matcher(name).matches()) {
                        fileList.add(new File(current, name));
                        return true;
                    } else {
                        if (current.isDirectory() && recursive) {
                            fileList.addAll(findFileByName(current, regex, recursive));
                        }
                    }
                    return false;
                }
            });

        }
        return fileList;
    }

    private List<ModuleNeeded> getConnectorDependencies(File connectorFile) throws Exception {
        List<ModuleNeeded> list = new ArrayList<>();
        // The jar is opened twice: the ZipInputStream walks entries to find the dependencies file,
        // while the ZipFile supplies the content stream for that entry.
        ZipFile zf = new ZipFile(connectorFile);
        InputStream in = new BufferedInputStream(new FileInputStream(connectorFile));
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry ze;
        boolean isFindFile = false;
        while ((ze = zin.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                // do nothing
            } else {
                if ("TALEND-INF/dependencies.txt".equals(ze.getName())) {
                    isFindFile = true;
                    long size = ze.getSize();
                    // Entries whose size is zero are skipped without being read; an unknown size (-1) is read.
                    if (size != 0) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Each line is split on colons and needs at least four fields. With
                            // five, d0:d1:d2:d3:d4 becomes mvn:d0/d1/d3/d2. With six,
                            // d0:d1:d2:d3:d4:d5 becomes mvn:d0/d1/d4/d2/d3. With four, or more
                            // than six, only mvn:d0/d1/ is built. The last field never reaches the
                            // URL.
                            String[] data = line.split(":");
                            if (data.length >= 4) {
                                StringBuffer mvnURL = new StringBuffer("mvn:");
                                mvnURL.append(data[0]).append("/");
                                mvnURL.append(data[1]).append("/");
                                if (data.length == 5) {
                                    mvnURL.append(data[3]).append("/");
                                    mvnURL.append(data[2]);
                                } else if (data.length == 6) {
                                    mvnURL.append(data[4]).append("/");
                                    mvnURL.append(data[2]).append("/");
                                    mvnURL.append(data[3]);
                                }
                                // Every valid line yields its own module, and repeated lines are
                                // not merged.
                                ModuleNeeded module = new ModuleNeeded(data[1], data[1], true, mvnURL.toString());
                                list.add(module);
                            } else {
                                LOGGER.error("Can't parse dependencies text to maven url:" + line);
                            }

                        }
                        br.close();
                    }
                }
            }
        }
        zin.closeEntry();
        zin.close();
        zf.close();
        // A jar without the dependencies file is not an error: an empty list is returned and only
        // a debug message is logged.
        if (!isFindFile) {
            LOGGER.debug("Can't find TALEND-INF/dependencies.txt in connector file:" + connectorFile.getAbsolutePath());
        } else {
            LOGGER.debug("Find dependencies count in TALEND-INF/dependencies.txt is:" + list.size());
        }
        return list;
    }

    /**
     * Prints each line of TALEND-INF/dependencies.txt to standard output. Unlike
     * getConnectorDependencies, it skips entries of unknown size (-1) as well as empty ones, and
     * it returns nothing.
     */
    public static void readZipFile(String file) throws Exception {
        List<File> list = new ArrayList<File>();
        ZipFile zf = new ZipFile(file);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                // do nothing
            } else {
                if ("TALEND-INF/dependencies.txt".equals(ze.getName())) {
                    long size = ze.getSize();
                    if (size > 0) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)));
                        String line;
                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                        }
                        br.close();
                    }
                }
            }
        }
        zin.closeEntry();
    }

    /**
     * Command-line entry that runs readZipFile on a fixed local jar path.
     */
    public static void main(String[] args) throws Exception {
        String filePath = "C:\\Users\\jdoe\\Desktop\\0316\\apache-kudu-connector-1.31.1.jar";
        readZipFile(filePath);
    }
}
