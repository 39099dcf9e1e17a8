/*
 * Processor that validates each incoming record against the rules chosen in its configuration. At
 * startup init checks that the variable mapping is filled in and loads the selected rules through
 * the rule service. It fails if any selected rule cannot be found, then builds a dictionary
 * snapshot of the semantic types those rules use. Each record is handed, with those rules and that
 * snapshot, to the output body service, which emits it on one of the three flows. The dataset is
 * also converted into the request settings used by the inherited HTTP processor.
 */
package org.talend.components.dataqualityrule.processor;

import java.util.List;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dataqualityrule.dataset.DQRuleDataset;
import org.talend.components.dataqualityrule.migration.MultiRuleConfigurationMigrationHandler;
import org.talend.components.dataqualityrule.service.DQRuleAttachmentService;
import org.talend.components.dataqualityrule.service.DQRuleI18n;
import org.talend.components.dataqualityrule.service.DQRuleOutputBodyService;
import org.talend.components.dataqualityrule.service.DQRuleUtils;
import org.talend.components.dataqualityrule.service.DataqualityRuleService;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.processor.AbstractHTTPProcessor;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.schema.FixedSchema;

/**
 * Checks each record against the selected rules and routes it to the main, reject or Not_Applicable
 * flow, all three sharing the DQRuleFixColumn schema.
 */
@Slf4j
@Version(value = 2, migrationHandler = MultiRuleConfigurationMigrationHandler.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "TalendDataquality")
@Processor(name = "QTC")
@Documentation("Validation data with data quality rule.")
@FixedSchema(value = "DQRuleFixColumn", flows = {"__default__", "reject", "Not_Applicable"})
public class DataqualityRule extends AbstractHTTPProcessor<DQRuleProcessorConfiguration> {

    // Kept alongside the copy given to the base class so init and process can read the dataset and
    // test flag.
    private final DQRuleProcessorConfiguration configuration;
    private final DataqualityRuleService service;
    private final DQRuleOutputBodyService outputService;
    // Filled by init and only read afterwards by process.
    private List<RuleBean> ruleBeans = null;
    // Semantic types the rules refer to; null when they refer to none.
    private DictionarySnapshot semanticSnapshot = null;
    // Source of the localized error messages thrown from init.
    private DQRuleI18n ruleI18n;

    @Service
    private transient DQRuleAttachmentService dqRuleAttachmentService;

    // Services are injected by the component framework, and the configuration comes from the
    // option named configuration.
    public DataqualityRule(@Option("configuration") final DQRuleProcessorConfiguration configuration,
                           final HTTPClientService client,
                           final RecordBuilderService recordBuilder,
                           final I18n i18n,
                           final DQRuleOutputBodyService outputService,
                           final DataqualityRuleService service,
                           final DQRuleI18n ruleI18n) {
        // The base HTTP processor also receives the configuration and builds its request settings
        // through translateConfiguration.
        super(configuration, client, recordBuilder, i18n);
        this.configuration = configuration;
        this.service = service;
        this.outputService = outputService;
        this.ruleI18n = ruleI18n;
    }

    @PostConstruct
    public void init() {
        DQRuleDataset dataset = configuration.getDataset();
        // The empty-mapping check runs first, so a missing mapping is reported before any rule
        // lookup; test mode skips it.
        if (checkRuleContentEmpty(dataset) && !configuration.isTest()) {
            throw new IllegalArgumentException(ruleI18n.noMappingVariable());
        }
        SelectRule selectRule = dataset.getConfiguration().getSelectRule();
        // Rules are looked up once here and reused for every record.
        this.ruleBeans = service.findRule(configuration);
        if (DQRuleUtils.isRulesLost(ruleBeans, selectRule)) {
            // The message names the lost rules and a URL built from the datastore's rule version value.
            throw new IllegalArgumentException(
                    ruleI18n.ruleIsNotExist(
                            DQRuleUtils.findNoExistRuleNames(ruleBeans, selectRule.getRuleName(), configuration),
                            DQRuleUtils.generateMvnUrl(dataset.getDatastore().getRuleVersion().getVersionValue())));
        }
        // Built from the rules just loaded, so it depends on ruleBeans being set above.
        this.semanticSnapshot = service.createCustomDictionarySnapshot(service.findSemanticList(ruleBeans, configuration));
    }

    // True when the mapping list is null or has no entries; both cases count as no mapping.
    private boolean checkRuleContentEmpty(DQRuleDataset dataset) {
        List<RuleContent> ruleContents = dataset.getConfiguration().getSelectRule().getRuleContents();
        return ruleContents == null || ruleContents.isEmpty();
    }

    // Called once per record; the output body service decides whether it goes to the main, reject
    // or Not_Applicable emitter.
    @ElementListener
    public void process(
            @Input final Record defaultInput,
            @Output final OutputEmitter<Record> defaultOutput,
            @Output("reject") final OutputEmitter<Record> rejectOutput,
            @Output("Not_Applicable") final OutputEmitter<Record> uncertainOutput) {
        // ruleBeans holds every selected rule here because init throws when one cannot be found.
        outputService.handRecord(defaultInput, defaultOutput, rejectOutput, uncertainOutput, configuration, ruleBeans,
                semanticSnapshot);
    }

    // Maps only the dataset, not the whole processor configuration, to the request settings of the
    // HTTP base processor.
    @Override
    protected RequestConfig translateConfiguration(DQRuleProcessorConfiguration dqConfig) {
        return DQRuleUtils.convertConfig(dqConfig.getDataset());
    }

}
