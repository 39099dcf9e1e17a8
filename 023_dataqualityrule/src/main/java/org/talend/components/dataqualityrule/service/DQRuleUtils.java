/*
 * Static helpers for a rule-processing component. They build HTTP request configurations that
 * fetch rule definitions, and resolve the local Maven and library directories where downloaded
 * files are stored. They also compose Maven coordinates and jar paths from a rule version, parse
 * rule identifiers out of display names, and turn semantic definitions into classifier, index and
 * category objects. Requests built with a version save their response under the storage directory
 * resolved from system properties and Maven settings, and jar lookup later resolves that same
 * directory. The class holds no mutable state; its only field is a fallback directory fixed once
 * at class load.
 */
package org.talend.components.dataqualityrule.service;

import com.caltenor.rules.semantic.index.SemanticIndex;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataqualityrule.dataset.DQRuleDataset;
import org.talend.components.dataqualityrule.datastore.DQRuleDatastore;
import org.talend.components.dataqualityrule.processor.DQRuleProcessorConfiguration;
import org.talend.components.dataqualityrule.processor.RuleBean;
import org.talend.components.dataqualityrule.processor.RuleList;
import org.talend.components.dataqualityrule.processor.SelectRule;
import org.talend.components.dataqualityrule.processor.SemanticBean;
import org.talend.components.dataqualityrule.util.FileController;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.HttpVersion;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.dataquality.semantic.classifier.custom.UserDefinedCategory;
import org.talend.dataquality.semantic.classifier.custom.UserDefinedClassifier;
import org.talend.dataquality.semantic.classifier.custom.UserDefinedRegexValidator;
import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.model.MainCategory;
import org.talend.sdk.component.runtime.manager.service.MavenRepositoryDefaultResolver;
import org.talend.utils.io.FilesUtils;

import shaded.org.apache.maven.model.Model;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DQRuleUtils {

    /**
     * Fallback library directory, used when neither talend.library.path nor a Maven repository
     * path is available. The temp directory property is joined directly to a random UUID once per
     * class load, so each JVM gets its own distinct value.
     */
    private static final String TMP_LIBRARIES_PATH = System.getProperty("java.io.tmpdir") + UUID.randomUUID();

    /**
     * Convert DQRuleDataset to RequestConfig object.
     *
     * @param dqRuleDataset holds necessary information to initial RequestConfig object, Datastore and Dataset.
     * @return RequestConfig object.
     */
    public static RequestConfig convertConfig(final DQRuleDataset dqRuleDataset) {
        // Uses the version held by the datastore's rule version; when that is null, the result is
        // a plain request that downloads no file.
        String versionValue = dqRuleDataset.getDatastore().getRuleVersion().getVersionValue();
        return convertConfig(dqRuleDataset.getDatastore(), versionValue);
    }

    /**
     * Convert DQRuleDatastore to RequestConfig object.
     *
     * @param dqRuleDatastore holds necessary information to initial RequestConfig object, Datastore and Dataset.
     * @param ruleVersion which version to be requested.
     * @return RequestConfig object.
     */
    public static RequestConfig convertConfig(final DQRuleDatastore dqRuleDatastore, final String ruleVersion) {
        // Defaults to the runtime-rules resource and saves the body as rules.json inside the
        // version folder.
        return convertConfig(dqRuleDatastore, ruleVersion, "/api/data-governance/data-quality-rules/runtime-rules",
                "rules.json");
    }

    /**
     * Builds a bearer-authenticated GET that returns the raw body only. A null ruleVersion yields
     * a request that fails hard on error and downloads nothing. Otherwise the response is saved as
     * fileName under the storage path for that version, errors are not fatal, and a stored hash
     * turns the request into a conditional one.
     */
    public static RequestConfig convertConfig(final DQRuleDatastore dqRuleDatastore, final String ruleVersion,
                                      final String resource, final String fileName) {
        Datastore datastore = new Datastore();
        datastore.setBase(dqRuleDatastore.getUrl());

        Authentication authentication = new Authentication();
        authentication.setType(Authorization.AuthorizationType.Bearer);
        authentication.setBearerToken(dqRuleDatastore.getToken());

        datastore.setAuthentication(authentication);

        Dataset dataset = new Dataset();
        dataset.setDatastore(datastore);
        dataset.setMethodType("GET");
        dataset.setResource(resource);
        dataset.setFormat(Format.RAW_TEXT);
        dataset.setReturnedContent(OutputContent.BODY_ONLY);

        RequestConfig config = new RequestConfig();
        config.setDataset(dataset);

        // Returns before HTTP/1.1 is forced, so version-less requests keep the default protocol
        // setting.
        if (ruleVersion == null) {
            config.setDieOnError(true);
            return config;
        }

        config.setDieOnError(false);
        config.setDownloadFile(true);
        config.setDirectoryToSave(getStorageDirectoryPath(ruleVersion));
        config.setSpecifyFileName(true);
        config.setAttachmentFileName(fileName);

        // Read from the datastore's own rule version, not derived from the ruleVersion argument.
        String responseHashCode = dqRuleDatastore.getRuleVersion().getResponseHashCode();
        if (!StringUtils.isEmpty(responseHashCode)) {// means already requested, so request with ETAG if exists
            config.getDataset().getHeaders().add(new Header("If-None-Match", enhanceEtagValue(responseHashCode),
                    Header.HeaderQueryDestination.MAIN));
            config.getDataset().setHasHeaders(true);
            config.setDownloadFile(false); // avoid to overwrite the file
        }

        config.setHttpVersion(HttpVersion.HTTP_1_1); // force to use HTTP_1_1 to call API
        return config;
    }

    /**
     * Wraps a stored entity tag in double quotes for If-None-Match: abc becomes "abc". A weak tag
     * starting with W/ gets only a closing quote, so W/"abc becomes W/"abc" and keeps its own
     * opening quote. Null or empty input is returned unchanged.
     */
    public static String enhanceEtagValue(String storeValue) {
        if (StringUtils.isEmpty(storeValue)) {
            return storeValue;
        }
        boolean weekCase = storeValue.startsWith("W/");
        if (weekCase) { // case for W/"xxx"
            return storeValue + "\"";
        }
        return "\"" + storeValue + "\"";
    }

    /**
     * Create maven Properties.
     *
     * @return Dictionary<String, String> object.
     */
    public static Dictionary<String, String> createMavenProp() {
        // Hashtable rejects null values, so every value put below must be non-null.
        Dictionary<String, String> props = new Hashtable<>();
        MavenRepositoryDefaultResolver mavenRepositoryDefaultResolver = new MavenRepositoryDefaultResolver();
        // Starts from whatever path the resolver discovers; the branches below reduce it to a base
        // directory expected to hold maven_user_settings.xml and .m2/repository.
        String configPath = mavenRepositoryDefaultResolver.discover().toString();
        String settingSysProperty = System.getProperty("talend.component.manager.m2.settings");
        String m2SysProperty = System.getProperty("talend.component.manager.m2.repository");
        Path fromMavenSettingPath = mavenRepositoryDefaultResolver.fromMavenSettings();/*user.home_hash/.m2/settings.xml*/
        try {
            // If the discovered path is the repository named by the system property, the base is
            // two levels up: /home/u/.m2/repository gives /home/u, with backslashes turned into
            // forward slashes.
            if (m2SysProperty != null && (new File(configPath)).equals(new File(m2SysProperty))) {
                /*user.home_hash/.m2/repository*/
                Path path = (new File(m2SysProperty)).toPath();
                configPath = path.getParent().getParent().toString().replaceAll("\\\\", "/");
            } else if (settingSysProperty != null && configPath.equals(settingSysProperty)) {
                // When the discovered path is the settings file named by the system property, its
                // parent folder is the base.
                Path path = (new File(settingSysProperty)).toPath();
                configPath = path.getParent().toString();
            } else if (fromMavenSettingPath != null && configPath.equals(fromMavenSettingPath.toString())) {
                // A settings file found through Maven settings maps two levels up, to the folder
                // that holds .m2.
                Path path = (new File(configPath)).toPath();
                configPath = path.getParent().getParent().toString();
            } else if (configPath.endsWith("/.m2/repository")) {
                // A plain string cut that only works for forward-slash paths:
                // /home/u/.m2/repository becomes /home/u.
                configPath = configPath.substring(0, configPath.indexOf("/.m2/repository"));
            }
            // When the resolver found nothing, the OSGi configuration area is used, but only if it
            // is a file: URI. Spaces are encoded as %20 so the URI constructor accepts them; any
            // other value keeps the placeholder path.
            if (configPath.equals(MavenRepositoryDefaultResolver.NON_EXISTENT_PATH.toString())) {
                String osgi = System.getProperty("osgi.configuration.area", "");
                osgi = osgi.replaceAll(" ", "%20");
                configPath = osgi.startsWith("file:") ? Paths.get(new URI(osgi)).toString() : configPath;
            }
            String settingPath = Paths.get(configPath, "maven_user_settings.xml").toString();
            String m2Repository = Paths.get(configPath, ".m2/repository").toString();

            // Explicit system properties always win over the derived defaults.
            if (settingSysProperty != null) {
                settingPath = settingSysProperty;
            }
            if (m2SysProperty != null) {
                m2Repository = m2SysProperty;
            }
            props.put("org.ops4j.pax.url.mvn.settings", settingPath);
            props.put("org.ops4j.pax.url.mvn.useFallbackRepositories", "false");
            props.put("org.ops4j.pax.url.mvn.localRepository", m2Repository);
        } catch (Exception e) {
        }
        // Any exception leaves the map empty or partly filled rather than propagating, so callers
        // must cope with missing keys.
        return props;
    }

    public static String findConfigPath() {
        // Returns the local repository path, not the base folder; null when createMavenProp failed
        // before filling that key.
        return (String) createMavenProp().get("org.ops4j.pax.url.mvn.localRepository");
    }

    /**
     * Get Routine jar storage directory path by partial directory
     *
     * @param timestampValue it is avoid for duplicate and is also to distinguish between different version.
     * @return The routine jar storage top directory path.
     */
    private static String getStorageDirectoryPath(final String timestampValue) {
        // Resolution order is the library path system property, then lib/java inside the local
        // Maven repository, then the per-JVM temp fallback. For example, repository
        // /home/u/.m2/repository gives /home/u/.m2/repository/lib/java.
        String librariesPath = System.getProperty("talend.library.path");
        String configPath = findConfigPath();
        if (librariesPath == null && configPath != null) {
            librariesPath = Paths.get(configPath, "/lib/java").toString();
        }
        if (librariesPath == null) {
            librariesPath = TMP_LIBRARIES_PATH;
        }
        // A non-null timestamp adds one subfolder so each rule version is stored apart, e.g.
        // .../lib/java/12345.
        if (timestampValue != null) {
            return librariesPath + File.separator + timestampValue;
        }
        return librariesPath;
    }

    /**
     * Route jar storage directory.
     *
     * @return The routine jar storage top directory.
     */
    private static File getStorageDirectory() {
        // A null version yields the top folder that holds every version subfolder.
        String librariesPath = getStorageDirectoryPath(null);
        return new File(librariesPath);
    }

    /**
     * @param timestampValue the version timestamp.
     * @return version folder
     */
    public static File getCandidateStorageDirectory(final long timestampValue) {
        // The long is turned into its decimal text, so 12345 maps to the same folder as the
        // version string 12345.
        return new File(getStorageDirectoryPath(String.valueOf(timestampValue)));
    }

    /**
     * Recursively collects files whose name equals searchFileName, or every file when the name is
     * null. A plain file is tested even when nested is false, while a directory is walked only
     * when nested is true. SVN metadata folders are skipped, and entries are visited in listFiles
     * order.
     */
    public static List<File> getFilesFromFolderByName(final File file, String searchFileName, boolean nested) {
        List<File> results = new ArrayList<File>();

        boolean consideredName = false;

        if (file.isFile()) {
            if (searchFileName == null) {
                consideredName = true;
            } else if (searchFileName.equals(file.getName())) {
                consideredName = true;
            }

            if (consideredName) {
                results.add(file);
            }
        } else if (nested && file.isDirectory() && !FilesUtils.isSVNFolder(file)) {
            File[] files = file.listFiles();
            assert files != null;
            for (File fileEntry : files) {
                results.addAll(getFilesFromFolderByName(fileEntry, searchFileName, true));
            }
        }

        return results;
    }

    /**
     * @param jarName the jar file name to search for.
     * @return the first matching jar, or null.
     */
    public static File findJarFile(final String jarName) {
        // Searches the whole storage tree across all version folders. When several versions hold
        // the same name, which one comes first depends on listFiles order, which File does not
        // define.
        File javaLibDirectory = DQRuleUtils.getStorageDirectory();
        List<File> jarFiles = getFilesFromFolderByName(javaLibDirectory, jarName, true);
        if (!jarFiles.isEmpty()) {
            return jarFiles.get(0);
        }
        return null;
    }

    /**
     * @param groupId
     * @param artifactId
     * @param version
     * @return Model , this is a model of a POM file.
     */
    public static Model createModel(String groupId, String artifactId, String version) {
        // Minimal POM with a fixed model version, encoding, description and jar packaging; only
        // the coordinates vary.
        Model pomModel = new Model();
        pomModel.setModelVersion("4.0.0");
        pomModel.setModelEncoding("UTF-8");
        pomModel.setGroupId(groupId);
        pomModel.setArtifactId(artifactId);
        pomModel.setVersion(version);
        pomModel.setDescription("It's generated pom");
        pomModel.setPackaging("jar");
        return pomModel;
    }

    /**
     * Generate mvnURL by several parameters.
     *
     * @param groupId    the groupId of jar.
     * @param artifactId the artifact of jar.
     * @param version    the version of jar.
     * @param packaging  the type of file.
     * @param classifier the classifier of jar.
     * @return mvn URL address
     */
    public static String generateMvnUrl(String groupId, String artifactId, String version, String packaging, String classifier) {
        // Builds mvn:group/artifact[/version[/packaging[/classifier]]]. A missing middle part
        // leaves an empty slot so later parts keep their positions: with version and packaging
        // null and classifier c the result is mvn:g/a///c, and with all three null it is mvn:g/a.
        StringBuilder mvnUrl = new StringBuilder(200);
        mvnUrl.append("mvn:");
        mvnUrl.append(groupId);
        mvnUrl.append("/");
        mvnUrl.append(artifactId);

        if (version != null) {
            mvnUrl.append("/");
            mvnUrl.append(version);
        } else if (packaging != null || classifier != null) {
            mvnUrl.append("/");
        }

        if (packaging != null) {
            mvnUrl.append("/");
            mvnUrl.append(packaging);
        } else if (classifier != null) {
            mvnUrl.append("/");
        }
        if (classifier != null) {
            mvnUrl.append("/");
            mvnUrl.append(classifier);
        }

        return mvnUrl.toString();
    }

    /**
     * Generate MvnUrl
     *
     * @param ruleVersion    pass the record version which in here is the timestamp.
     * @param fileInstance instance of FileController.
     * @return the complete MvnUrl.
     */
    public static String generateMvnUrl(final String ruleVersion, final FileController fileInstance) {
        // Coordinates are fixed except the artifact id, which is the controller's jar name, a dash
        // and the rule version, with version 1.0.0, jar packaging and no classifier.
        return generateMvnUrl("org.talend.libraries", getArtifactID(ruleVersion, fileInstance),
                "1.0.0", "jar", null);
    }

    public static String generateMvnUrl(final String ruleVersion) {
        // Uses a controller created for rules.json, so the artifact id comes from that
        // controller's jar name.
        FileController fileInstance = FileController.createInstance("rules.json");
        return generateMvnUrl(ruleVersion, fileInstance);
    }

    /**
     * Generate MvnJarPath
     *
     * @param ruleVersion pass the record version which in here is the timestamp.
     * @param fileInstance instance of FileController.
     * @return the complete jar path: such as the "org/talend/libraries/qlikrules-202106200446/1.0.0/qlikrules-202106200446-1.0.0.jar".
     */
    public static String generateMvnJarPath(final String ruleVersion, final FileController fileInstance) {
        // Follows the Maven repository layout: group dots become slashes, then artifact, version,
        // and artifact-version.jar. It must stay in step with generateMvnUrl so the path and the
        // URL name the same artifact.
        return "org.talend.libraries".replaceAll("\\.", "/") + "/" + getArtifactID(ruleVersion, fileInstance)
                + "/1.0.0/" + getArtifactID(ruleVersion, fileInstance) + "-1.0.0.jar";
    }

    public static String getArtifactID(final String version, final FileController instance) {
        // For example, jar name rules and version 12345 give rules-12345.
        return instance.getJarName() + "-" + version;
    }

    public static String getArtifactID(final String version) {
        // Uses a fixed prefix rather than a controller's jar name, so it matches the other
        // overload only when that jar name equals the prefix.
        return "qlikrules-" + version;
    }

    public static String getRuleID(String selectRule) {
        if (selectRule == null) {
            return null;
        }
        // Takes the text between the last opening and the last closing parenthesis: Email check
        // (r42) gives r42, and A (b) (c) gives c. Without both parentheses the whole string is
        // returned.
        int indexLeft = selectRule.lastIndexOf("(");
        int indexRight = selectRule.lastIndexOf(")");
        if (indexLeft >= 0 && indexRight >= 0) {
            return selectRule.substring(indexLeft + 1, indexRight);
        }
        return selectRule;
    }

    public static List<String> getRuleID(List<RuleList> selectRule) {
        if (selectRule == null) {
            return Collections.emptyList();
        }
        // Same extraction as the single-string overload, applied to each entry's rule name; the
        // list built by toList cannot be modified.
        return selectRule.stream().map(RuleList::getRuleName).map(ruleName -> {
            int indexLeft = ruleName.lastIndexOf("(");
            int indexRight = ruleName.lastIndexOf(")");
            if (indexLeft >= 0 && indexRight >= 0) {
                return ruleName.substring(indexLeft + 1, indexRight);
            }
            return ruleName;
        }).toList();
    }

    public static String getRuleName(String selectRule) {
        if (selectRule == null) {
            return null;
        }
        // Checks for parentheses with lastIndexOf but cuts at the first one, and keeps the space
        // before it: Email check (r42) gives Email check plus a trailing space, and A (b) (c)
        // gives A plus a space.
        int indexLeft = selectRule.lastIndexOf("(");
        int indexRight = selectRule.lastIndexOf(")");
        if (indexLeft >= 0 && indexRight >= 0) {
            return selectRule.substring(0, selectRule.indexOf("("));
        }
        return selectRule;
    }

    /**
     * Initial Classifier by SemanticBean List.
     *
     * @param usedSemanticList semantic list.
     * @return userDefinedClassifier object.
     */
    public static UserDefinedClassifier initClassifier(List<SemanticBean> usedSemanticList) {
        // Only REGEX beans become categories. Each one passes its label as both constructor
        // arguments and gets its id, the AlphaNumeric main category and a regex validator built
        // from the bean's validation pattern. Null or empty input gives an empty classifier.
        UserDefinedClassifier userDefinedClassifier = new UserDefinedClassifier();
        if (usedSemanticList == null || usedSemanticList.isEmpty()) {
            return userDefinedClassifier;
        }
        usedSemanticList.stream().filter(bean -> DQRuleUtils.findCategoryType(bean.getType()) == CategoryType.REGEX).forEach(bean -> {
            UserDefinedCategory category = new UserDefinedCategory(bean.getLabel(), bean.getLabel());
            category.setId(bean.getId());
            category.setMainCategory(MainCategory.AlphaNumeric);
            UserDefinedRegexValidator validator = new UserDefinedRegexValidator();
            validator.setPatternString((bean).getConfig().getValidationPattern());
            category.setValidator(validator);
            userDefinedClassifier.addSubCategory(category);
        });
        return userDefinedClassifier;
    }

    /**
     * Initial SemanticIndex by SemanticBean List.
     *
     * @param usedSemanticList semantic list.
     * @return semanticIndex object.
     */
    public static SemanticIndex initSemanticIndex(List<SemanticBean> usedSemanticList) {
        // Only DICTIONARY beans are indexed, each mapping its id to its configured values; other
        // types are skipped.
        SemanticIndex semanticIndex = new SemanticIndex();
        if (usedSemanticList == null || usedSemanticList.isEmpty()) {
            return semanticIndex;
        }
        usedSemanticList.stream().filter(bean -> DQRuleUtils.findCategoryType(bean.getType()) == CategoryType.DICT).forEach(bean -> {
            semanticIndex.addCategoryDataMapping(bean.getId(), bean.getConfig().getValues());
        });
        return semanticIndex;
    }

    /**
     * Matching is exact and case-sensitive: DICTIONARY maps to DICT, and any other text maps to
     * OTHER. A null name throws NullPointerException, because switching on a null String does.
     */
    public static CategoryType findCategoryType(String typeName) {
        CategoryType type;
        switch (typeName) {
        case "REGEX":
            type = CategoryType.REGEX;
            break;
        case "DICTIONARY":
            type = CategoryType.DICT;
            break;
        case "COMPOUND":
            type = CategoryType.COMPOUND;
            break;
        case "KEYWORD":
            type = CategoryType.KEYWORD;
            break;
        default:
            type = CategoryType.OTHER;
        }
        return type;
    }

    /**
     * Transform List<SemanticBean> to Map<String, DQCategory>.
     *
     * @param usedSemanticList
     * @return Map<String, DQCategory>
     */
    public static Map<String, DQCategory> initMetadataMap(final List<SemanticBean> usedSemanticList) {
        // Keys are bean ids, and a duplicate id makes Collectors.toMap throw
        // IllegalStateException. A null list throws here, unlike the init methods, which accept
        // null. Each category's type comes from findCategoryType, and only COMPOUND ones get
        // children.
        return usedSemanticList.stream().collect(Collectors.toMap(SemanticBean::getId,
                bean -> DQCategory.newBuilder().id(bean.getId()).name(bean.getLabel()).description(bean.getDescription())
                        .type(DQRuleUtils.findCategoryType(bean.getType()))
                        .children(createChildList(DQRuleUtils.findCategoryType(bean.getType()), bean, usedSemanticList)).build()));
    }

    public static List<DQCategory> createChildList(CategoryType categoryType, SemanticBean semanticBean,
            List<SemanticBean> usedSemanticList) {
        if (CategoryType.COMPOUND != categoryType) {
            return Collections.emptyList();
        }

        // Children are looked up in the same list, so an id with no bean there is dropped. Results
        // follow the list's order, not the children order, and carry only id, name and
        // description, with no type or children of their own.
        List<String> childrenIDs = semanticBean.getConfig().getChildren();
        return usedSemanticList.stream().filter(bean -> childrenIDs.contains(bean.getId()))
                .map(bean -> DQCategory.newBuilder().id(bean.getId()).name(bean.getLabel()).description(bean.getDescription())
                        .build())
                .collect(Collectors.toList());
    }

    public static String getRuleNames(List<RuleBean> ruleBeans) {
        // An empty list gives an empty string; names are joined with commas and no spaces.
        return ruleBeans.stream().map(RuleBean::getName).collect(Collectors.joining(","));
    }

    /**
     * Check the complete of rule list.
     *
     * @param ruleBeans    the rule list from database.
     * @param selectedRule the rule list from UI.
     * @return true or false, indicate has lost rule or not.
     */
    public static boolean isRulesLost(List<RuleBean> ruleBeans, SelectRule selectedRule) {
        // Lost means fewer selected ids were found among the fetched rules than entries were
        // selected; for example, three selected with two present returns true. Nothing selected or
        // nothing fetched also counts as lost.
        List<RuleList> ruleList = selectedRule.getRuleList();
        if (ruleList == null || ruleList.isEmpty()) {
            return true;
        } else if (ruleBeans == null || ruleBeans.isEmpty()) {
            return true;
        } else {
            // Each id from getRuleIDList counts once per occurrence if any fetched rule has that
            // id; the count is compared with the size of getRuleList.
            List<String> matchRuleList = selectedRule.getRuleIDList().stream()
                    .filter(ruleID -> ruleBeans.stream().anyMatch(ruleBean -> ruleBean.getId().equals(ruleID))).toList();
            return matchRuleList.size() < ruleList.size();
        }
    }

    /**
     * Get rule names which are lost.
     *
     * @param ruleBeans         the json expression file from database.
     * @param selectedRuleNames the full rule names which are selected before.
     * @param configuration     processor configuration.
     * @return the lost rule names.
     */
    public static String findNoExistRuleNames(List<RuleBean> ruleBeans, String selectedRuleNames,
            DQRuleProcessorConfiguration configuration) {
        // With no names or no fetched rules, every selected name is reported as missing.
        if (StringUtils.isEmpty(selectedRuleNames) || ruleBeans == null || ruleBeans.isEmpty()) {
            return selectedRuleNames;
        }
        // Uses the ids selected in the configuration, not ids parsed from selectedRuleNames.
        List<String> ruleIDList = configuration.getDataset().getConfiguration().getSelectRule().getRuleIDList();
        // Wrapped in a one-element array so the lambda below can replace the array while the
        // variable stays effectively final.
        String[][] ruleNames = { selectedRuleNames.split(",") };
        // A duplicate rule id among the fetched rules makes toMap throw IllegalStateException.
        Map<String, String> findRuleIdNameMap = ruleBeans.stream()
                .collect(Collectors.toMap(RuleBean::getId, RuleBean::getName));
        // Removes the name of each selected id that exists; removeElement drops only the first
        // equal entry, and names must match exactly. With A,B,C and fetched rules named A and C
        // the result is B, while a space after a comma would prevent a match.
        ruleIDList.stream().filter(id -> findRuleIdNameMap.get(id) != null)
                .map(findRuleIdNameMap::get)
                .forEach(name -> ruleNames[0] = (String[]) ArrayUtils.removeElement(ruleNames[0], name));
        return String.join(",", ruleNames[0]);
    }
}
