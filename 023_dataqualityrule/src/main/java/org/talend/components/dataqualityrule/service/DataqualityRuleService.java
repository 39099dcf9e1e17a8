/*
 * Fetches data-quality rules and semantic-type definitions over HTTP, packs each download into a
 * jar named after a millisecond timestamp, and stores that jar with a generated pom in a Maven
 * repository. It reads rules.json and semantics.json back out of such jars and runs the selected
 * rules against one input record. A version refresh runs refreshAction, then
 * updateRuleAndSemantic, which uploads each jar and removes its temp files; on failure the
 * datastore's previous version and refresh flag are restored and candidate files are deleted. Rule
 * and semantic lookups try a jar located through a version-suffixed class on the classpath, then
 * the Maven repository, then, in test mode, a fresh download. The lazily built MavenResolver is
 * shared by upload and resolve.
 */
package org.talend.components.dataqualityrule.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.validation.ValidationConfiguration;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;
import com.caltenor.rules.validation.ValidationRuleProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.ops4j.pax.url.mvn.MavenResolver;
import org.ops4j.pax.url.mvn.internal.AetherBasedResolver;
import org.ops4j.pax.url.mvn.internal.config.MavenConfigurationImpl;
import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.common.httpclient.api.QueryConfiguration;
import org.talend.components.dataqualityrule.dataset.DQRuleDataset;
import org.talend.components.dataqualityrule.datastore.DQRuleDatastore;
import org.talend.components.dataqualityrule.processor.DQRuleProcessorConfiguration;
import org.talend.components.dataqualityrule.processor.RuleBean;
import org.talend.components.dataqualityrule.processor.RuleContent;
import org.talend.components.dataqualityrule.processor.RuleList;
import org.talend.components.dataqualityrule.processor.RuleVersion;
import org.talend.components.dataqualityrule.processor.Rules;
import org.talend.components.dataqualityrule.processor.SelectRule;
import org.talend.components.dataqualityrule.processor.SemanticBean;
import org.talend.components.dataqualityrule.processor.Semantics;
import org.talend.components.dataqualityrule.util.DQConfiguration;
import org.talend.components.dataqualityrule.util.FileController;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.daikon.security.url.URLUtils;
import org.talend.dataquality.semantic.classifier.custom.UserDefinedClassifier;
import org.talend.dataquality.semantic.index.Index;
import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.DynamicValues;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.completion.Values;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;
import org.talend.sdk.component.api.service.update.Update;

import shaded.org.apache.commons.io.output.XmlStreamWriter;
import shaded.org.apache.maven.model.Model;
import shaded.org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import shaded.org.ops4j.util.property.DictionaryPropertyResolver;
import shaded.org.ops4j.util.property.PropertyResolver;

@Slf4j
@Service
public class DataqualityRuleService implements Serializable {

    @Service
    private RecordBuilderFactory factory;

    @Service
    private HTTPClientService client;

    @Service
    private DQRuleAttachmentService dqRuleAttachmentService;

    @Service
    private DQRuleI18n i18n;

    /**
     * Property source used by initResolver when it is given null properties; each lookup is a
     * plain map get on this map.
     */
    private final Map<String, String> mPropertysContext = new HashMap<>();

    /**
     * Transient, so it is not serialized with the service. It is built lazily by initResolver and
     * stays null when the Maven configuration is invalid, so every user re-checks it after trying
     * to initialise it.
     */
    private transient MavenResolver resolver = null;

    /**
     * Only the "reject" branch, matched case-insensitively, gets a schema: a record with a single
     * string INVALID_STATUS entry. Any other branch name, including null, gets an empty record
     * schema.
     */
    @DiscoverSchemaExtended("DQRuleFixColumn")
    public Schema discoverProcessorSchema(@Option("configuration") final DQRuleProcessorConfiguration configuration,
            final String branch) {
        Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        if ("reject".equalsIgnoreCase(branch)) {
            return factory.newSchemaBuilder(Schema.Type.RECORD)
                    .withEntry(factory.newEntryBuilder().withName("INVALID_STATUS").withType(Schema.Type.STRING).build())
                    .build();
        }

        return builder.build();
    }

    @Update("updateMeTable")
    public SelectRule doTableUpdate(@Option("self") final SelectRule ruleConfig,
            @Option("ruleVersion") final RuleVersion ruleVersion) {
        SelectRule updatable = new SelectRule();
        // modify table column
        if (ruleConfig.getRuleList() != null && (ruleConfig.getRuleList().size() != 1
                || !ruleConfig.getRuleList().get(0).getRuleName().equals("0"))) {
            List<RuleList> ruleListNoPlaceholder = ruleConfig.getRuleList().stream()
                    .filter(ruleList -> !ruleList.getRuleName().equals("0")).toList();
            updatable.setRuleList(ruleListNoPlaceholder);
            // The rule contents come from the ID list of the incoming config, looked up in the jar
            // of the selected version, not from the filtered name list above.
            List<String> ruleIDList = ruleConfig.getRuleIDList();
            List<RuleBean> rules = this.findRule(ruleVersion.getVersionValue(), ruleIDList);
            List<RuleContent> columns = collectionRuleContent(rules);
            updatable.setRuleContents(columns);
            updatable.setRuleName(DQRuleUtils.getRuleNames(rules));
            return updatable;
        } else {
            // Clearing both lists resets the table; the rule name is left unset on this returned
            // object.
            updatable.setRuleList(Collections.emptyList());
            updatable.setRuleContents(Collections.emptyList());
            return updatable;
        }
    }

    /**
     * Builds one row per rule variable, taking the if parameters first and then the then and else
     * parameters whose names are not already present for the same rule. For example, if(a,b),
     * then(b,c), else(a,d) gives rows a, b, c, d. Duplicates inside the if list are kept, and
     * since the row list is reset for each rule, the same variable can appear once per rule across
     * rules.
     */
    private List<RuleContent> collectionRuleContent(List<RuleBean> rules) {
        List<RuleContent> results = new ArrayList<>();
        for (RuleBean rule : rules) {
            List<RuleContent> columns = new ArrayList<>();
            rule.getParameters().getIfParameters().stream().map(parameterContent -> {
                RuleContent ruleContent = new RuleContent();
                ruleContent.setRuleName(rule.getName());
                ruleContent.setRuleId(rule.getId());
                ruleContent.setRuleVariable(parameterContent.getParameterName());
                return ruleContent;
            }).forEach(columns::add);
            rule.getParameters().getThenParameters().stream()
                    .filter(parameterContent -> columns.stream()
                            .noneMatch(
                                    column -> parameterContent.getParameterName().equals(column.getRuleVariable())))
                    .map(parameterContent -> {
                        RuleContent ruleContent = new RuleContent();
                        ruleContent.setRuleName(rule.getName());
                        ruleContent.setRuleId(rule.getId());
                        ruleContent.setRuleVariable(parameterContent.getParameterName());
                        return ruleContent;
                    }).forEach(columns::add);

            rule.getParameters().getElseParameters().stream()
                    .filter(parameterContent -> columns.stream()
                            .noneMatch(
                                    column -> parameterContent.getParameterName().equals(column.getRuleVariable())))
                    .map(parameterContent -> {
                        RuleContent ruleContent = new RuleContent();
                        ruleContent.setRuleName(rule.getName());
                        ruleContent.setRuleId(rule.getId());
                        ruleContent.setRuleVariable(parameterContent.getParameterName());
                        return ruleContent;
                    }).forEach(columns::add);

            results.addAll(columns);
        }

        return results;
    }

    /**
     * Creates a candidate version from the current time, downloads into it and either adopts it or
     * keeps the previous version. Every exit restores the datastore's version and refresh flag
     * unless the new version was fully uploaded.
     */
    @Update("updateRuleVersion")
    public RuleVersion doVersionUpdate(@Option("self") final RuleVersion ruleVersion,
            @Option("dataset") final DQRuleDataset dqRuleDataset,
            @Option("datastore") final DQRuleDatastore dqRuleDataStore) {
        // The https and non-local URL check is skipped in test mode.
        if (!dqRuleDataStore.isTest()) {
            this.checkUrlSchema(dqRuleDataStore.getUrl());
        }
        RuleVersion previousVersion = ruleVersion;
        boolean previousHasRefresh = dqRuleDataStore.isHasRefresh();
        // The same millisecond value is the version's timestamp and the suffix of the candidate
        // jar and artifact names, so a candidate can later be found or cleaned up from this number
        // alone.
        long lVersion = System.currentTimeMillis();
        RuleVersion newRuleVersion = new RuleVersion();

        Date date = new Date(lVersion);
        // The label is the local wall-clock time in the JVM's default zone followed by the raw
        // milliseconds in parentheses, for example "yyyy-MM-dd HH:mm:ss(1700000000000)" filled in.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String versionName = df.format(date);
        newRuleVersion.setVersion(versionName + "(" + lVersion + ")");
        newRuleVersion.setTimestampValue(lVersion);
        // The candidate starts with the previous response hash and only gets a new one after a
        // download actually succeeds.
        newRuleVersion.setResponseHashCode(previousVersion.getResponseHashCode());

        // The candidate version is put on the datastore and dataset before refreshAction, which
        // builds its request config from this dataset. The previous version and flag saved above
        // are what the rollback paths restore.
        dqRuleDataStore.setRuleVersion(newRuleVersion);
        dqRuleDataset.setDatastore(dqRuleDataStore);
        try {
            RuleRefreshResult refreshResult = this.refreshAction(dqRuleDataset);
            // When the server answers 304, the old version stays current; its semantics are
            // fetched again for the old timestamp, whose value matches the version restored on the
            // datastore.
            if (refreshResult.isNotModified()) {
                dqRuleDataStore.setRuleVersion(previousVersion);
                dqRuleDataStore.setHasRefresh(previousHasRefresh);
                this.updateSemantic(dqRuleDataset, previousVersion.getTimestampValue());
                return previousVersion;
            }
            newRuleVersion.setResponseHashCode(refreshResult.getResponseHashCode());
            this.updateRuleAndSemantic(dqRuleDataset, dqRuleDataStore, lVersion);
            return newRuleVersion;
        } catch (ComponentException e) {
            dqRuleDataStore.setRuleVersion(previousVersion);
            dqRuleDataStore.setHasRefresh(previousHasRefresh);
            this.cleanupCandidateArtifacts(lVersion);
            throw e;
        } catch (RuntimeException e) {
            dqRuleDataStore.setRuleVersion(previousVersion);
            dqRuleDataStore.setHasRefresh(previousHasRefresh);
            this.cleanupCandidateArtifacts(lVersion);
            throw new ComponentException(
                    ComponentException.ErrorOrigin.USER,
                    i18n.ruleRefreshFailed(e.getMessage() == null ? e.toString() : e.getMessage()),
                    e);
        }
    }

    /**
     * getSemanticType reads the version from the datastore, so the datastore must already carry
     * the version whose timestamp equals lVersion; both call sites here ensure this. A missing
     * semantics jar is tolerated, for example when the rules reference no semantic type and no
     * download happens.
     */
    private void updateSemantic(DQRuleDataset dqRuleDataset, long lVersion) {
        getSemanticType(dqRuleDataset);
        FileController instance = FileController.createInstance("semantics.json");
        File semanticJsonJarFile =
                DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(lVersion + ".jar", instance));
        if (semanticJsonJarFile != null) {
            uploadJsonJar(lVersion, instance, semanticJsonJarFile);
        }
    }

    public void updateRuleAndSemantic(DQRuleDataset dqRuleDataset, DQRuleDatastore dqRuleDataStore,
            long lVersion) {
        // The rule jar must already have been saved by refreshAction for this timestamp; otherwise
        // the refresh fails before anything is uploaded.
        File jsonJarFile = DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(lVersion + ".jar"));
        if (jsonJarFile == null) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.canNotFindTheRule());
        }
        // Semantics are handled first because getSemanticType reads the local rule jar, and
        // uploading the rules below deletes that jar and its folder.
        this.updateSemantic(dqRuleDataset, lVersion);
        FileController instance = FileController.createInstance("rules.json");
        this.uploadJsonJar(lVersion, instance, jsonJarFile);
        // The refresh flag is set only after both uploads, so a failure anywhere earlier leaves it
        // for the caller's rollback.
        dqRuleDataStore.setHasRefresh(true);
    }

    /**
     * Publishes the jar under a fixed group, version and jar extension, with an artifact id
     * derived from the timestamp and the file kind, then deletes the local jar, pom, json file and
     * their folder.
     */
    public void uploadJsonJar(long lVersion, FileController instance, File jsonJarFile) {
        this.upload("org.talend.libraries", DQRuleUtils.getArtifactID(String.valueOf(lVersion), instance), null, "jar",
                "1.0.0",
                jsonJarFile);
        removeTempFile(jsonJarFile, instance);
    }

    /**
     * Collects the semantic IDs used by the version's rules, downloads those definitions, then
     * reads the downloaded jar to find compound types and downloads again with their child IDs
     * added. For example, rules using [A, C] where C is compound with children [X, Y] lead to a
     * second request for A, C, X, Y.
     */
    public void getSemanticType(DQRuleDataset dqRuleDataset) {
        DQRuleDatastore datastore = dqRuleDataset.getDatastore();
        String sVersion = String.valueOf(datastore.getRuleVersion().getTimestampValue());
        File ruleJsonJarFile = getRuleJarFile(sVersion);
        List<String> allSemanticsFromRule = this.findAllSemanticsFromRule(ruleJsonJarFile);
        this.getSemanticTypeByIDs(dqRuleDataset, allSemanticsFromRule, "semantics.json");
        FileController instance = FileController.createInstance("semantics.json");
        File semanticJsonJarFile =
                DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(sVersion + ".jar", instance));
        List<SemanticBean> allSemanticListFromRule = this.getSemanticList(semanticJsonJarFile);
        List<String> compoundTypeChildIDs = this.findAllCompoundTypeChildernID(allSemanticListFromRule);
        if (compoundTypeChildIDs != null) {
            List<String> finalSemanticList = new ArrayList<>();
            finalSemanticList.addAll(allSemanticsFromRule);
            finalSemanticList.addAll(compoundTypeChildIDs);
            allSemanticsFromRule = finalSemanticList;
            // distinct keeps the first occurrence of each ID, so a child that is also used
            // directly by a rule is requested once.
            List<String> allSemanticTypeList = allSemanticsFromRule.stream().distinct().toList();
            this.getSemanticTypeByIDs(dqRuleDataset, allSemanticTypeList, "semantics.json");
        }
    }

    /**
     * Prefers the candidate rule jar saved locally for this version and falls back to resolving it
     * from the Maven repository; the result may still be null.
     */
    private File getRuleJarFile(String sVersion) {
        FileController instance = FileController.createInstance("rules.json");
        File ruleJsonJarFile = DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(sVersion + ".jar"));
        return ruleJsonJarFile == null ? getSpecialVersionJarFromMaven(sVersion, instance) : ruleJsonJarFile;
    }

    /**
     * Flattens the child IDs of every compound-type bean and drops repeats; non-compound beans
     * contribute nothing.
     */
    private List<String> findAllCompoundTypeChildernID(List<SemanticBean> allSemanticListFromRule) {
        return allSemanticListFromRule.stream()
                .filter(bean -> CategoryType.COMPOUND == DQRuleUtils.findCategoryType(bean.getType()))
                .flatMap(bean -> bean.getConfig().getChildren().stream())
                .distinct().toList();
    }

    /**
     * Downloads the definitions for the given semantic IDs and packs them into a jar named by
     * fileName. It does nothing on a null or empty list.
     */
    public void getSemanticTypeByIDs(DQRuleDataset dqRuleDataset, List<String> allSemanticsFromRule,
            String fileName) {
        DQRuleDatastore datastore = dqRuleDataset.getDatastore();
        String versionValue = datastore.getRuleVersion().getVersionValue();
        if ((allSemanticsFromRule == null) || allSemanticsFromRule.isEmpty()) {
            return;
        }
        // IDs are sorted before joining, so the same set always yields the same path; for example
        // [b, a] becomes "a,b".
        String idsStr = String.join(",", allSemanticsFromRule.stream().sorted().toList());
        try {
            RequestConfig requestConfig =
                    DQRuleUtils.convertConfig(datastore, versionValue,
                            DQConfiguration.get("PATH_SEMANTIC_LIST") + idsStr,
                            fileName);
            final HTTPClient.HTTPResponse<?> httpResponse = this.sendRequest(requestConfig);
            if (!httpResponse.isSuccess()) {
                throw new ComponentException(ComponentException.ErrorOrigin.USER, httpResponse.getStatus().getReason());
            }
            // When the config was not in download mode, the same request is sent again with
            // downloading on before saveAttachmentToJar packs the attachment.
            if (!requestConfig.isDownloadFile()) {
                requestConfig.setDownloadFile(true);
                this.sendRequest(requestConfig);
            }
            dqRuleAttachmentService.saveAttachmentToJar(requestConfig);
        } catch (HTTPClientException e) {
            log.error(e.getMessage(), e);
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    i18n.networkErrorOnFetchSemantic(e.getMessage()), e);
        }
    }

    /**
     * Each of the three cleanup steps has its own try block so one failure does not skip the rest.
     * Failures are only logged, so cleanup never replaces the exception the caller is about to
     * rethrow.
     */
    private void cleanupCandidateArtifacts(long lVersion) {
        try {
            FileController ruleInstance = FileController.createInstance("rules.json");
            File ruleJar = DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(lVersion + ".jar"));
            if (ruleJar != null) {
                removeTempFile(ruleJar, ruleInstance);
            }
        } catch (RuntimeException ex) {
            log.warn("Failed to cleanup rule candidate for version {}: {}", lVersion, ex.getMessage());
        }
        try {
            FileController semanticInstance = FileController.createInstance("semantics.json");
            File semanticJar = DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(lVersion + ".jar", semanticInstance));
            if (semanticJar != null) {
                removeTempFile(semanticJar, semanticInstance);
            }
        } catch (RuntimeException ex) {
            log.warn("Failed to cleanup semantic candidate for version {}: {}", lVersion, ex.getMessage());
        }
        try {
            File candidateFolder = DQRuleUtils.getCandidateStorageDirectory(lVersion);
            if (candidateFolder != null && candidateFolder.exists()) {
                deleteRecursively(candidateFolder);
            }
        } catch (RuntimeException ex) {
            log.warn("Failed to cleanup candidate folder for version {}: {}", lVersion, ex.getMessage());
        }
    }

    /**
     * Deletes children before their parent, because Files.delete refuses a non-empty directory. A
     * null child listing is treated as no children, and each delete failure is logged and skipped.
     */
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        try {
            Files.delete(file.toPath());
        } catch (IOException ex) {
            log.warn("can not delete file {}", file.getAbsolutePath(), ex);
        }
    }

    /**
     * Expects the jar, pom.xml and the json file named by the FileController to sit together in
     * one folder. Each file is deleted only if it exists, and the folder last; any file left
     * behind keeps the folder in place and only logs a warning.
     */
    public void removeTempFile(File jsonJarFile, FileController instance) {
        File folderPath;

        // find pom
        folderPath = jsonJarFile.toPath().getParent().toFile();
        File pomFile = new File(folderPath, "pom.xml");
        File jsonFile = new File(folderPath, instance.getFileName());

        // remove file
        if (jsonJarFile.exists() && !jsonJarFile.delete()) {
            log.warn("can not delete file {}", jsonJarFile.getAbsolutePath());
        }
        if (pomFile.exists() && !pomFile.delete()) {
            log.warn("can not delete file {}", pomFile.getAbsolutePath());
        }
        if (jsonFile.exists() && !jsonFile.delete()) {
            log.warn("can not delete file {}", jsonFile.getAbsolutePath());
        }
        // delete folder
        if (folderPath.exists() && !folderPath.delete()) {
            log.warn("can not delete file {}", folderPath.getAbsolutePath());
        }
    }

    /**
     * Returns a downloaded result with the response's ETag, or a not-modified result on HTTP 304.
     * Any other non-success status, and any HTTP client exception, becomes a user-origin
     * ComponentException.
     */
    private RuleRefreshResult refreshAction(final DQRuleDataset dqRuleDataset) {
        String eTagValue = "";
        final RequestConfig requestConfig = DQRuleUtils.convertConfig(dqRuleDataset);
        try {
            HTTPClient.HTTPResponse httpResponse = this.sendRequest(requestConfig);
            if (httpResponse.isSuccess()) {
                if (!requestConfig.isDownloadFile()) {
                    requestConfig.setDownloadFile(true);
                    // When the request is sent again, the ETag below is read from this second
                    // response.
                    httpResponse = this.sendRequest(requestConfig);
                }
                Map<String, String> headers = httpResponse.getHeaders();
                // Header names are compared ignoring case, so "ETag" and "etag" both match; the
                // first match wins, and an empty string is used when there is none.
                Optional<Map.Entry<String, String>> first =
                        headers.entrySet().stream().filter(entry -> "Etag".equalsIgnoreCase(entry.getKey())).findFirst();
                eTagValue = first.isPresent() ? first.get().getValue() : "";
                dqRuleAttachmentService.saveAttachmentToJar(requestConfig);
                return RuleRefreshResult.downloaded(eTagValue);
            } else {
                // A 304 means the server's rules are unchanged. Files already written for this
                // attachment are removed so no stale candidate stays on disk.
                if (httpResponse.getStatus().getCode() == 304) {
                    log.warn(i18n.noNeed2Refresh());
                    String attachmentName = requestConfig.getAttachmentFileName();
                    String resultFileName = dqRuleAttachmentService.getResultAttachmentFilePathNoReplace(
                            requestConfig.getDirectoryToSave(), attachmentName);
                    File sourceFile = new File(resultFileName);
                    this.removeTempFile(sourceFile, FileController.createInstance(attachmentName));
                    return RuleRefreshResult.notModified();
                }
                throw new ComponentException(ComponentException.ErrorOrigin.USER, httpResponse.getStatus().getReason());
            }
        } catch (HTTPClientException e) {
            log.error(e.getMessage(), e);
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    i18n.networkErrorOnFetchRule(e.getMessage()), e);
        }
    }

    /**
     * Converts the request config and invokes the client with no custom error handler, passing the
     * config's die-on-error flag.
     */
    public HTTPClient.HTTPResponse<Object> sendRequest(RequestConfig requestConfig)
            throws HTTPClientException {

        QueryConfiguration queryConfiguration = client.convertConfiguration(requestConfig, null);
        Optional<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>> errorHandler =
                Optional.<BiFunction<HTTPClient.HTTPResponse, I18n, ComponentException>>empty();
        return client.invoke(queryConfiguration, requestConfig.isDieOnError(), errorHandler);
    }

    /**
     * Lists the rules of the selected version sorted by name, with the rule ID as value and the
     * case-aware name as label. The false flag marks the suggestions as not cacheable, so each
     * call re-reads the jar.
     */
    @Suggestions("gussRuleList")
    public SuggestionValues listInputColumnsInConf(@Option("ruleVersion") final RuleVersion ruleVersion) {
        List<RuleBean> ruleList = getRuleList(ruleVersion.getVersionValue());
        List<SuggestionValues.Item> items = new ArrayList<>();
        if (ruleList == null) {
            return new SuggestionValues(false, items);
        }
        ruleList.stream().sorted(Comparator.comparing(RuleBean::getName))
                .map(rule -> new SuggestionValues.Item(rule.getId(), rule.getNameWithSupportCase())).forEach(items::add);
        return new SuggestionValues(false, items);
    }

    /**
     * Lazily creates the resolver from the Maven properties. The second null check covers an
     * invalid configuration, for which initResolver leaves the resolver unset.
     */
    public void upload(String groupId, String artifactId, String classifier, String extension, String version,
            File artifactFile) {
        try {
            if (resolver == null) {
                initResolver(DQRuleUtils.createMavenProp());
            }
            if (resolver == null) {
                throw new ComponentException(ComponentException.ErrorOrigin.USER,
                        i18n.failToUploadJar(artifactId, "maven resolver not initialized"));
            }
            // The jar is uploaded first; a pom with the same coordinates is then written next to
            // it and uploaded with the pom extension. That pom is one of the files removeTempFile
            // deletes later.
            this.resolver.upload(groupId, artifactId, classifier, extension, version, artifactFile);
            File pomFile =
                    generatePomFile(groupId, artifactId, version, artifactFile);
            this.resolver.upload(groupId, artifactId, classifier, "pom", version, pomFile);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    i18n.failToUploadJar(artifactId, e.getMessage()), e);
        }
    }

    /**
     * Writes pom.xml into the artifact's own folder, overwriting any existing one. Any failure,
     * not only I/O errors, is turned into a user-origin ComponentException.
     */
    private File generatePomFile(String groupId, String artifactId, String version, File artifactFile) {
        File pomFile = new File(artifactFile.getParentFile(), "pom.xml");
        Model pomModel = DQRuleUtils.createModel(groupId, artifactId, version);
        try (FileOutputStream fos = new FileOutputStream(pomFile)) {
            try (XmlStreamWriter xsw = XmlStreamWriter.builder().setOutputStream(fos).get()) {
                MavenXpp3Writer writer = new MavenXpp3Writer();
                writer.write(xsw, pomModel);
            }
            return pomFile;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ComponentException(ComponentException.ErrorOrigin.USER, i18n.failToGeneratePom(artifactId), e);
        }
    }

    /**
     * Null properties fall back to the map-backed resolver. Settings are read under the pax-url
     * mvn prefix. An invalid configuration returns without touching the field, so a resolver
     * created earlier is kept and none is created on a first call.
     */
    public void initResolver(Dictionary<String, ?> properties) {
        PropertyResolver propertyResolver;
        if (properties == null) {
            propertyResolver = mPropertysContext::get;
        } else {
            propertyResolver = new DictionaryPropertyResolver((Dictionary) properties);
        }
        MavenConfigurationImpl mavenConfig =
                new MavenConfigurationImpl(propertyResolver, "org.ops4j.pax.url.mvn");
        if (!mavenConfig.isValid()) {
            return;
        }
        resolver = new AetherBasedResolver(mavenConfig);
    }

    /**
     * Resolves this version's rules jar from the Maven repository; an unresolved jar gives an
     * empty list.
     */
    public List<RuleBean> getRuleList(String ruleVersion) {
        FileController fileInstance = FileController.createInstance("rules.json");
        File ruleJarFile = getSpecialVersionJarFromMaven(ruleVersion, fileInstance);
        return getRuleList(ruleJarFile);
    }

    public List<SemanticBean> getSemanticList(String ruleVersion) {
        FileController fileInstance = FileController.createInstance("semantics.json");
        File semanticJarFile = getSpecialVersionJarFromMaven(ruleVersion, fileInstance);
        return getSemanticList(semanticJarFile);
    }

    /**
     * Null, missing or unreadable jars all give an empty list rather than null.
     */
    public List<RuleBean> getRuleList(File ruleJarFile) {
        if (ruleJarFile == null) {
            return Collections.emptyList();
        }
        RuleBean[] rules = readRuleFromJar(ruleJarFile, false);
        return rules == null ? Collections.emptyList() : Arrays.asList(rules);
    }

    public List<SemanticBean> getSemanticList(File semanticJarFile) {
        if (semanticJarFile == null) {
            return Collections.emptyList();
        }
        SemanticBean[] semantics = readSemanticFromJar(semanticJarFile, false);
        return semantics == null ? Collections.emptyList() : Arrays.asList(semantics);
    }

    /**
     * With isRemoveTemp true, the jar, its pom, json file and folder are deleted after the content
     * has been read.
     */
    public List<SemanticBean> getSemanticList(File semanticJarFile, boolean isRemoveTemp) {
        if (semanticJarFile == null) {
            return Collections.emptyList();
        }
        SemanticBean[] semantics = readSemanticFromJar(semanticJarFile, isRemoveTemp);
        return semantics == null ? Collections.emptyList() : Arrays.asList(semantics);
    }

    /**
     * Reads the rules before any deletion, so the returned array stays valid after the jar is
     * removed.
     */
    private RuleBean[] readRuleFromJar(File ruleJarFile, boolean isRemove) {
        RuleBean[] rules = null;
        rules = findRuleWithArrays(ruleJarFile, rules);
        if (isRemove) {
            FileController instance = FileController.createInstance("rules.json");
            removeTempFile(ruleJarFile, instance);
        }
        return rules;
    }

    private SemanticBean[] readSemanticFromJar(File semanticJarFile, boolean isRemove) {
        SemanticBean[] semantics = null;
        semantics = findSemanticWithArrays(semanticJarFile, semantics);
        if (isRemove) {
            FileController instance = FileController.createInstance("semantics.json");
            removeTempFile(semanticJarFile, instance);
        }
        return semantics;
    }

    /**
     * Returns the given array unchanged when the file does not exist, and also when reading fails,
     * since the IOException is only logged. Callers here pass null, so both cases give null.
     */
    private static RuleBean[] findRuleWithArrays(File ruleJarFile, RuleBean[] rules) {
        if (!ruleJarFile.exists()) {
            return rules;
        }
        try (JarFile specialVersionJarFile = new JarFile(ruleJarFile)) {
            JarEntry entry = specialVersionJarFile.getJarEntry("rules.json");
            ObjectMapper objectMapper = new ObjectMapper();
            try (InputStream input = specialVersionJarFile.getInputStream(entry)) {
                rules = objectMapper.readValue(input, Rules.class).getData().toArray(new RuleBean[0]);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        if (rules == null) {
            return null;
        }

        return Arrays.stream(rules).toArray(RuleBean[]::new);
    }

    /**
     * Same reading as for rules, but only activated semantic types are returned; for example three
     * entries with one deactivated give two.
     */
    private static SemanticBean[] findSemanticWithArrays(File semanticJarFile, SemanticBean[] semantics) {
        if (!semanticJarFile.exists()) {
            return semantics;
        }
        try (JarFile specialVersionJarFile = new JarFile(semanticJarFile)) {
            JarEntry entry = specialVersionJarFile.getJarEntry("semantics.json");
            ObjectMapper objectMapper = new ObjectMapper();
            try (InputStream input = specialVersionJarFile.getInputStream(entry)) {
                semantics = objectMapper.readValue(input, Semantics.class).getData().toArray(new SemanticBean[0]);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        if (semantics == null) {
            return null;
        }
        return Arrays.stream(semantics).filter(SemanticBean::isActivated).toArray(SemanticBean[]::new);
    }

    /**
     * Flattens the semantic IDs of all rules, skipping rules without any, and drops repeats in
     * first-seen order; for example R1 [A, B] and R2 [B, C] give [A, B, C].
     */
    public List<String> findAllSemanticsFromRule(File ruleFile) {
        List<RuleBean> ruleList = this.getRuleList(ruleFile);
        List<String> semanticIDs = new ArrayList<>();
        ruleList.stream().map(RuleBean::getSemanticTypesIds)
                .filter(Objects::nonNull)
                .forEach(semanticIDs::addAll);
        return semanticIDs.stream().distinct().toList();
    }

    /**
     * Any exception, including a rejected URL, becomes KO with the exception's message; a
     * non-success response becomes KO with the generic connect-failed text.
     */
    @HealthCheck("dataStroeHealthCheck")
    public HealthCheckStatus validateConnection(@Option final DQRuleDatastore datastore) {
        try {
            if (!datastore.isTest()) {
                this.checkUrlSchema(datastore.getUrl());
            }
            final RequestConfig requestConfig = DQRuleUtils.convertConfig(datastore, null);
            final HTTPClient.HTTPResponse<?> httpResponse = this.sendRequest(requestConfig);
            if (!httpResponse.isSuccess()) {
                return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.connectFailed());
            }
        } catch (Exception e) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, e.getMessage());
        }
        return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.connectSuccess());
    }

    /**
     * Drops zones with an empty key or value. Each label is the UTC offset of the key, a dash and
     * the value.
     */
    @DynamicValues("zoneIdList")
    public Values listZoneIDs() {
        Map<String, String> zoneMap = DQDataUtils.getTimeZonesMap();
        List<Values.Item> items = zoneMap.entrySet().stream()
                .filter(entry -> StringUtils.isNotEmpty(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue()))
                .map(entry -> new Values.Item(entry.getKey(), DQDataUtils.formatUtcOffset(entry.getKey()) + "-"
                        + entry.getValue()))
                .toList();

        return new Values(items);
    }

    /**
     * Looks up one rule by ID in the rule list of the given version.
     */
    public RuleBean findRule(String ruleVersion, String ruleID) {
        return this.findRule(this.getRuleList(ruleVersion), ruleID);
    }

    /**
     * Looks up several rules by ID in the rule list of the given version.
     */
    public List<RuleBean> findRule(String ruleVersion, List<String> ruleIDList) {
        return this.findRule(this.getRuleList(ruleVersion), ruleIDList);
    }

    /**
     * Returns the first rule whose ID equals ruleID, or null when none matches.
     */
    public RuleBean findRule(List<RuleBean> ruleList, String ruleID) {
        for (RuleBean ruleBean : ruleList) {
            if (ruleBean.getId().equals(ruleID)) {
                return ruleBean;
            }
        }
        return null;
    }

    /**
     * Keeps the order of ruleList, not of ruleIDList. IDs with no matching rule are ignored, and
     * an empty ID list gives an empty result.
     */
    public List<RuleBean> findRule(List<RuleBean> ruleList, List<String> ruleIDList) {
        List<RuleBean> rules = new ArrayList<>();
        for (RuleBean ruleBean : ruleList) {
            if (ruleIDList.contains(ruleBean.getId())) {
                rules.add(ruleBean);
            }
        }
        return rules;
    }

    /**
     * Returns null when the jar is not in the configured local repository, when no resolver can be
     * built, or when resolving fails.
     */
    public File getSpecialVersionJarFromMaven(String ruleVersion, FileController fileInstance) {
        Dictionary<String, String> mavenProp = DQRuleUtils.createMavenProp();
        String m2Path = mavenProp.get("org.ops4j.pax.url.mvn.localRepository");
        // With a local repository configured, the expected jar path is checked first, so a version
        // absent there gives null without a resolve call. Without one, resolution is attempted
        // directly.
        if (m2Path != null) {
            File file = new File(m2Path + File.separator + DQRuleUtils.generateMvnJarPath(ruleVersion, fileInstance));
            if (!file.exists()) {
                return null;
            }
        }
        if (resolver == null) {
            initResolver(mavenProp);
        }
        if (resolver == null) {
            return null;
        }
        try {
            return resolver.resolve(DQRuleUtils.generateMvnUrl(ruleVersion, fileInstance));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Convenience form of the lookup above for the rules jar.
     */
    public File getSpecialVersionJarFromMaven(String ruleVersion) {
        FileController fileInstance = FileController.createInstance("rules.json");
        return getSpecialVersionJarFromMaven(ruleVersion, fileInstance);
    }

    /**
     * Looks up rules in three places in turn: a jar found through a version-named class on the
     * classpath, then the Maven repository, then, only in test mode and only when the repository
     * gave nothing, a fresh download.
     */
    public List<RuleBean> findRule(DQRuleProcessorConfiguration configuration) {
        DQRuleDataset dqRuleDataset = configuration.getDataset();
        List<String> ruleIDs = DQRuleUtils.getRuleID(dqRuleDataset.getConfiguration().getSelectRule().getRuleList());

        List<RuleBean> rules = findRuleByClassloader(dqRuleDataset, ruleIDs);
        // findRuleByClassloader returns null only when the class is missing; a found class whose
        // jar has none of the selected rules yields an empty list, which ends the search here.
        if (rules != null) {
            return rules;
        }
        rules = this.findRule(dqRuleDataset.getDatastore().getRuleVersion().getVersionValue(), ruleIDs);
        if ((rules == null || rules.isEmpty()) && configuration.isTest()) {
            rules = getRuleListFromCloud(dqRuleDataset);
        }
        return rules;
    }

    /**
     * Builds the class name from the FileController's class-name prefix plus the version value and
     * reads rules from the jar that holds that class. A missing class is logged and gives null.
     */
    private List<RuleBean> findRuleByClassloader(DQRuleDataset dqRuleDataset, List<String> ruleIDs) {
        Class<?> talendRulesFileLocation;
        File ruleRuntimeJarFile;
        String versionValue = dqRuleDataset.getDatastore().getRuleVersion().getVersionValue();
        FileController instance = FileController.createInstance("rules.json");
        try {
            talendRulesFileLocation = Class.forName(instance.getClassName() + versionValue);
            String classPath = QlikRulesFileLocation.findJarFile(talendRulesFileLocation);
            ruleRuntimeJarFile = new File(classPath);
            return this.findRule(this.getRuleList(ruleRuntimeJarFile), ruleIDs);
        } catch (ClassNotFoundException ignored) {
            log.warn("The class org.talend.components.dataqualityrule.service.insert.QlikTalendRulesFileLocation{} can not be found",
                    versionValue);
        }
        return null;
    }

    /**
     * Downloads the rules, reads the jar, and deletes it again. If no jar was saved for the
     * version value, or it cannot be read, the result is empty.
     */
    private List<RuleBean> getRuleListFromCloud(DQRuleDataset dqRuleDataset) {
        // get rule from cloud
        if (this.refreshAction(dqRuleDataset).isNotModified()) {
            // On 304 nothing new was saved, so there is no jar to read.
            return Collections.emptyList();
        }
        File jarFile = DQRuleUtils
                .findJarFile(DQRuleUtils.getArtifactID(dqRuleDataset.getDatastore().getRuleVersion().getVersionValue() + ".jar"));
        // The downloaded jar is deleted after reading, so this path leaves no candidate files
        // behind.
        RuleBean[] ruleBeans = jarFile == null ? null : readRuleFromJar(jarFile, true);
        if (ruleBeans == null) {
            return Collections.emptyList();
        }
        List<String> ruleIDs = DQRuleUtils.getRuleID(dqRuleDataset.getConfiguration().getSelectRule().getRuleList());
        // Only the selected rules are kept, in the order they appear in the jar.
        return Arrays.stream(ruleBeans).filter(rule -> ruleIDs.contains(rule.getId())).toList();
    }

    /**
     * Runs every given rule over one record and returns the processor's results. rulebeans must
     * not be empty: whether all fields carry a type is decided by the first rule's convert-type
     * flag.
     */
    public List<ValidationRuleProcessingResult> validateInputData(Record defaultInput,
            List<RuleBean> rulebeans, List<RuleContent> ruleContents,
            DictionarySnapshot semanticSnapshot, DQRuleProcessorConfiguration configuration) {
        List<ValidationConfiguration.Rule> validationRules = new ArrayList<>();
        List<ValidationConfiguration.FieldDefinition> targetFields =
                createTargetFields(defaultInput, rulebeans.get(0).isNeedConvertType());
        rulebeans.forEach(rulebean -> {
            // Each rule receives only the variable-to-column rows bearing its own ID, so two rules
            // may map the same variable name to different columns.
            List<RuleContent> currentRuleContents =
                    ruleContents.stream().filter(ruleContent -> ruleContent.getRuleId().equals(rulebean.getId())).toList();
            Map<String, String> mappingMap =
                    generateMappingMap(currentRuleContents, targetFields);
            ValidationConfiguration.RuleDefinition ruleDefinition =
                    createRuleDefinition(rulebean, mappingMap);
            validationRules.add(
                    createValidationRule(rulebean, ruleDefinition, targetFields, mappingMap));
        });

        // The zone ID chosen in the dataset configuration is turned into a UTC offset string for
        // the processor.
        ValidationRuleProcessor validationRuleProcessor =
                new ValidationRuleProcessor(null, validationRules, semanticSnapshot,
                        DQDataUtils.formatUtcOffset(configuration.getDataset().getConfiguration().getZoneId()));
        // Fields whose value is null are dropped first, since Collectors.toMap rejects null
        // values. Values of fields typed as dates are converted to UTC before evaluation.
        Map<String, Object> dataMap =
                targetFields.stream().filter(fieldDefinition -> defaultInput.get(Object.class, fieldDefinition.field()) != null)
                        .collect(Collectors.toMap(
                                ValidationConfiguration.FieldDefinition::field,
                                fieldDefinition -> {
                                    if (FieldType.DATE.label.equals(fieldDefinition.type())) {
                                        return DQDataUtils
                                                .convertTimestampToUTC(defaultInput.get(Object.class, fieldDefinition.field()));
                                    }
                                    return defaultInput.get(Object.class, fieldDefinition.field());
                                }));
        // The processor is fed the single data map once and then ended before its results are
        // read.
        validationRuleProcessor.execute(dataMap);
        validationRuleProcessor.end();
        return validationRuleProcessor.getResults();
    }

    /**
     * Returns null for a null or empty list. Otherwise it builds the category metadata, the index
     * and the user-defined classifier from the beans and leaves the two other snapshot parts null.
     */
    public DictionarySnapshot createCustomDictionarySnapshot(List<SemanticBean> semanticBeans) {
        if (semanticBeans == null || semanticBeans.isEmpty()) {
            return null;
        }

        Map<String, DQCategory> metadata = DQRuleUtils.initMetadataMap(semanticBeans);
        Index sharedDataDict = DQRuleUtils.initSemanticIndex(semanticBeans);
        UserDefinedClassifier userDefinedClassifier = DQRuleUtils.initClassifier(semanticBeans);

        return new DictionarySnapshot(metadata, sharedDataDict, null, null,
                userDefinedClassifier);

    }

    /**
     * Adds the direct children of selected compound types to the selected IDs; children's own
     * children are not expanded. For example, selecting [C] where C has children [X, Y] returns
     * the beans C, X and Y, in the order of semanticList.
     */
    private static List<SemanticBean> getSemanticBeans(List<SemanticBean> semanticList, List<String> semanticTypesIds) {
        // add child for compound type
        List<String> childSemanticIDList =
                semanticList.stream().filter(semanticBean -> semanticTypesIds.contains(semanticBean.getId()))
                        .filter(semanticBean -> {
                            CategoryType categoryType = DQRuleUtils.findCategoryType(semanticBean.getType());
                            return categoryType == CategoryType.COMPOUND;
                        })
                        .flatMap(semanticBean -> semanticBean.getConfig().getChildren().stream()).toList();

        List<String> allSemanticIDList = new ArrayList<>(semanticTypesIds);
        allSemanticIDList.addAll(childSemanticIDList);

        return semanticList.stream().filter(semanticBean -> allSemanticIDList.contains(semanticBean.getId())).toList();
    }

    /**
     * Only fields named as a mapped column are passed, and the same list fills all three
     * target-field slots. The rule ID is used as both the rule's ID and its name, with "CEL" as
     * the expression language.
     */
    private ValidationConfiguration.Rule createValidationRule(RuleBean ruleBean,
            ValidationConfiguration.RuleDefinition ruleDefinition,
            List<ValidationConfiguration.FieldDefinition> targetFields, Map<String, String> mappingMap) {
        // read fields
        List<ValidationConfiguration.FieldDefinition> usedFields = targetFields.stream()
                .filter(fieldDefinition -> mappingMap.containsValue(fieldDefinition.field())).toList();
        return new ValidationConfiguration.Rule(ruleBean.getId(), ruleBean.getId(), "CEL",
                ruleDefinition,
                new ValidationConfiguration.TargetFields(usedFields, usedFields, usedFields));
    }

    /**
     * Creates one field per schema entry, in schema order. The type label is set when needType is
     * true or the entry is a date; for example, with needType false a string field gets null and a
     * date field gets the date label.
     */
    public List<ValidationConfiguration.FieldDefinition> createTargetFields(Record defaultInput,
            boolean needType) {
        return defaultInput.getSchema().getEntries().stream().map(
                entry -> new ValidationConfiguration.FieldDefinition(entry.getName(),
                        isNeedType(needType, entry)
                                ? FieldType.findFieldType(entry.getType()).label
                                : null))
                .collect(Collectors.toList());
    }

    private static boolean isNeedType(boolean needType, Schema.Entry entry) {
        FieldType fieldType = FieldType.findFieldType(entry.getType());
        return needType || (fieldType == FieldType.DATE);
    }

    /**
     * Renders the if, then and else conditions as CEL, with placeholders replaced through the
     * mapping map.
     */
    private ValidationConfiguration.RuleDefinition createRuleDefinition(RuleBean rule, Map<String, String> mappingMap) {
        String ifCondition = rule.getRuntimeRule().getIfConditionAsCEL(mappingMap);
        String thenCondition = rule.getRuntimeRule().getThenConditionAsCEL(mappingMap);
        String elseCondition = rule.getRuntimeRule().getElseConditionAsCEL(mappingMap);
        return new ValidationConfiguration.RuleDefinition(ifCondition, thenCondition, elseCondition);
    }

    /**
     * Keys are regex-escaped placeholders. Example: variable "age" gives key \$\{\Qage\E\}, mapped
     * to the column chosen for it. A repeated variable keeps the last mapping.
     */
    public Map<String, String> generateMappingMap(List<RuleContent> ruleContents,
            List<ValidationConfiguration.FieldDefinition> targetFields) {
        Map<String, String> mappingMap = new HashMap<>();
        for (RuleContent ruleContent : ruleContents) {
            mappingMap.put("\\$\\{" + Pattern.quote(ruleContent.getRuleVariable()) + "\\}",
                    ruleContent.getMappingColumn(targetFields));
        }
        return mappingMap;
    }

    public void checkUrlSchema(String url) {
        if (StringUtils.isEmpty(url)) {
            throw new ComponentException(i18n.urlMustBeHttps(url));
        }
        try {
            URL parsedUrl = new URL(url);
            if (!"https".equalsIgnoreCase(parsedUrl.getProtocol())) {
                throw new ComponentException(i18n.urlMustBeHttps(url));
            }
            if (URLUtils.isLocalUrl(parsedUrl)) {
                throw new ComponentException(i18n.urlIsLocalCase(url));
            }
        } catch (MalformedURLException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * IDs are collected from all rules without removing repeats. With no IDs at all the result is
     * empty and nothing is looked up or downloaded.
     */
    public List<SemanticBean> findSemanticList(List<RuleBean> ruleBeans,
            DQRuleProcessorConfiguration configuration) {
        DQRuleDataset dqRuleDataset = configuration.getDataset();
        List<String> semanticTypesIds = ruleBeans.stream()
                .filter(bean -> bean.getSemanticTypesIds() != null)
                .flatMap(bean -> bean.getSemanticTypesIds().stream()).toList();

        List<SemanticBean> semantics;

        if (semanticTypesIds == null || semanticTypesIds.isEmpty()) {
            return Collections.emptyList();
        }
        semantics = findSemanticListByClassloader(dqRuleDataset, semanticTypesIds);
        // Unlike the rule lookup, an empty classpath result falls through to the Maven repository.
        if (!semantics.isEmpty()) {
            return semantics;
        }

        // get semantic list
        semantics =
                this.getSemanticList(configuration.getDataset().getDatastore().getRuleVersion().getVersionValue());
        // Download happens only in test mode and only when the Maven repository gave nothing.
        if (semantics.isEmpty() && configuration.isTest()) {
            // request semantic list
            semantics = getAndFindSemanticType(configuration.getDataset(), semanticTypesIds);
        }


        // Whatever the source, the result is narrowed to the requested IDs plus the direct
        // children of requested compound types.
        return getSemanticBeans(semantics, semanticTypesIds);
    }

    /**
     * Downloads the requested definitions into a candidate jar named by the version value, reads
     * it, and deletes the jar and its sibling files afterwards.
     */
    private List<SemanticBean> getAndFindSemanticType(DQRuleDataset dataset, List<String> semanticTypesIds) {
        this.getSemanticTypeByIDs(dataset, semanticTypesIds, "semantics.json");
        FileController instance = FileController.createInstance("semantics.json");
        String lVersion = dataset.getDatastore().getRuleVersion().getVersionValue();
        File semanticJsonJarFile =
                DQRuleUtils.findJarFile(DQRuleUtils.getArtifactID(lVersion + ".jar", instance));
        return this.getSemanticList(semanticJsonJarFile, true);
    }

    /**
     * Reads semantics from the jar holding a version-named class. A missing class gives an empty
     * list, which the caller treats the same as finding nothing.
     */
    private List<SemanticBean> findSemanticListByClassloader(DQRuleDataset dqRuleDataset,
            List<String> semanticTypesIds) {
        Class<?> talendRulesFileLocation;
        File ruleRuntimeJarFile;
        String versionValue = dqRuleDataset.getDatastore().getRuleVersion().getVersionValue();
        FileController instance = FileController.createInstance("semantics.json");
        try {
            talendRulesFileLocation =
                    Class.forName(instance.getClassName() + versionValue);
            String classPath = QlikRulesFileLocation.findJarFile(talendRulesFileLocation);
            ruleRuntimeJarFile = new File(classPath);
            return getSemanticBeans(this.getSemanticList(ruleRuntimeJarFile), semanticTypesIds);
        } catch (ClassNotFoundException ignored) {
            log.warn(
                    "The class org.talend.components.dataqualityrule.service.insert.QlikTalendSemanticsFileLocation{} can not be found",
                    versionValue);
        }
        return Collections.emptyList();
    }

}
