/*
 * Stores data-quality analysis results in a datamart through a Hibernate session, turning model
 * objects into versioned rows: reports with analyses, analyzed elements, indicator definitions and
 * indicator options. persist stores the session and resolves the analysis row, then passes each
 * indicator to a subclass; the cached lookup helpers here are available to that subclass code.
 * Analysis, analyzed-element and indicator-definition rows share one rule. The row with the
 * highest version for a key is reused when valueEqual matches the freshly built candidate;
 * otherwise that row gets an end date of now and a new row one version higher replaces it. Per-key
 * caches stop repeat lookups in the same run from querying again until clearCache empties them.
 */
package org.talend.dq.persistence.handlertype;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.talend.core.IRepositoryContextService;
import org.talend.core.database.EDatabaseTypeName;
import org.talend.core.model.context.ContextUtils;
import org.talend.core.model.metadata.builder.connection.Connection;
import org.talend.core.model.metadata.builder.connection.DatabaseConnection;
import org.talend.core.model.metadata.builder.connection.FileConnection;
import org.talend.core.model.metadata.builder.connection.MetadataColumn;
import org.talend.core.model.metadata.builder.connection.MetadataTable;
import org.talend.core.model.metadata.builder.database.jdbc.ExtractorFactory;
import org.talend.core.model.metadata.builder.database.jdbc.IUrlDbNameExtractor;
import org.talend.core.runtime.CoreRuntimePlugin;
import org.talend.cwm.db.connection.GenericConnectionUtils;
import org.talend.cwm.helper.CatalogHelper;
import org.talend.cwm.helper.ColumnHelper;
import org.talend.cwm.helper.ColumnSetHelper;
import org.talend.cwm.helper.ConnectionHelper;
import org.talend.cwm.helper.ResourceHelper;
import org.talend.cwm.helper.SchemaHelper;
import org.talend.cwm.helper.SwitchHelpers;
import org.talend.cwm.helper.XmlElementHelper;
import org.talend.cwm.management.i18n.InternationalizationUtil;
import org.talend.cwm.relational.TdColumn;
import org.talend.cwm.relational.TdTable;
import org.talend.cwm.relational.TdView;
import org.talend.cwm.xml.TdXmlElementType;
import org.talend.cwm.xml.TdXmlSchema;
import org.talend.dataprofiler.datamart.business.SqlConstants;
import org.talend.dataprofiler.datamart.hibernate.TdqAnalysis;
import org.talend.dataprofiler.datamart.hibernate.TdqAnalyzedElement;
import org.talend.dataprofiler.datamart.hibernate.TdqCalendar;
import org.talend.dataprofiler.datamart.hibernate.TdqDayTime;
import org.talend.dataprofiler.datamart.hibernate.TdqIndicatorDefinition;
import org.talend.dataprofiler.datamart.hibernate.TdqIndicatorOptions;
import org.talend.dataprofiler.datamart.hibernate.TdqValues;
import org.talend.dataprofiler.persistence.utils.i18n.Messages;
import org.talend.dataquality.analysis.Analysis;
import org.talend.dataquality.helpers.IndicatorHelper;
import org.talend.dataquality.helpers.MetadataHelper;
import org.talend.dataquality.indicators.Indicator;
import org.talend.dataquality.indicators.PatternMatchingIndicator;
import org.talend.dataquality.indicators.definition.DefinitionPackage;
import org.talend.dataquality.indicators.definition.IndicatorCategory;
import org.talend.dataquality.indicators.definition.IndicatorDefinition;
import org.talend.dataquality.indicators.util.IndicatorsSwitch;
import org.talend.dataquality.reports.TdReport;
import org.talend.dq.helper.ContextHelper;
import org.talend.dq.helper.EObjectHelper;
import org.talend.dq.helper.PropertyHelper;
import org.talend.dq.helper.UDIHelper;
import org.talend.dq.indicators.definitions.DefinitionHandler;
import org.talend.dq.indicators.preview.table.ChartDataEntity;
import org.talend.dq.persistence.IPersistenceHandler;
import org.talend.metadata.managment.ui.convert.CatalogAdapter;
import org.talend.metadata.managment.ui.convert.SchemaAdapter;
import org.talend.repository.generic.model.genericMetadata.GenericConnection;
import org.talend.repository.generic.util.GenericConnectionUtil;
import org.talend.resource.ResourceManager;
import org.talend.utils.dates.DateUtils;
import org.talend.utils.format.StringFormatUtil;

import orgomg.cwm.foundation.softwaredeployment.DataManager;
import orgomg.cwm.objectmodel.core.ModelElement;
import orgomg.cwm.objectmodel.core.Namespace;
import orgomg.cwm.objectmodel.core.Package;
import orgomg.cwm.resource.record.RecordFile;
import orgomg.cwm.resource.relational.Catalog;
import orgomg.cwm.resource.relational.ColumnSet;
import orgomg.cwm.resource.relational.RelationalPackage;
import orgomg.cwm.resource.relational.Schema;

/**
 * Subclasses decide which indicators to store and how. This base class owns the session and every
 * lookup cache, so one instance carries state from call to call until clearCache.
 */
public abstract class AbstractPersistenceHandler implements IPersistenceHandler {

    protected static Logger log = Logger.getLogger(AbstractPersistenceHandler.class);

    /**
     * Assigned on each call to persist. Every lookup helper below queries or saves through it, so
     * those helpers need persist (or a subclass) to have set it first.
     */
    protected Session session;

    /**
     * Keyed by report UUID followed directly by analysis UUID. Holds the row chosen for that pair
     * during the current run.
     */
    private Map<String, TdqAnalysis> tdqAnalysisCache = new HashMap<String, TdqAnalysis>();

    /**
     * Keyed by element UUID alone. The database lookup also matches context group id and context
     * name, but the first row cached for a UUID is returned for later calls with that UUID.
     */
    private Map<String, TdqAnalyzedElement> tdqAnaEleCache = new HashMap<String, TdqAnalyzedElement>();

    /**
     * Keyed by the UUID of the indicator's definition.
     */
    private Map<String, TdqIndicatorDefinition> tdqIndDefinitionCache = new HashMap<String, TdqIndicatorDefinition>();

    /**
     * Searched with indexOf, so a hit depends on how TdqIndicatorOptions implements equals.
     */
    protected List<TdqIndicatorOptions> optionsListcache = new ArrayList<TdqIndicatorOptions>();

    /**
     * Collects new indicator definition versions that this class builds but does not save itself.
     * They are exposed through getNeedSaveObjects.
     */
    protected List<Object> needSaveObjects = new ArrayList<Object>();

    /**
     * Both date caches map a Date to raw query results. A cached empty list counts as a miss, so
     * the query runs again on the next call.
     */
    private Map<Date, List<?>> tdqCalendarsCache = new HashMap<Date, List<?>>();

    private Map<Date, List<?>> tdqDayTimesCache = new HashMap<Date, List<?>>();

    /**
     * Keyed by the exact string value looked up. It is protected, so subclasses can read or change
     * it directly.
     */
    protected Map<String, List<?>> tdqValuesCache = new HashMap<String, List<?>>();

    /**
     * Returns the indicator itself when it is a PatternMatchingIndicator. For any other type the
     * switch falls to its default case, which gives null.
     */
    private static final IndicatorsSwitch<PatternMatchingIndicator> PATTERN_IND_SWITCH = new IndicatorsSwitch<PatternMatchingIndicator>() {

        @Override
        public PatternMatchingIndicator casePatternMatchingIndicator(PatternMatchingIndicator object) {
            return object;
        }
    };

    /**
     * The session must be stored before getCachedTdqAnalysis runs, because that method saves or
     * updates through it. Every indicator then receives the same analysis row.
     */
    @Override
    public void persist(TdReport report, Analysis analysis, Session sess) {
        this.session = sess;
        TdqAnalysis useTdqAnalysis = getCachedTdqAnalysis(report, analysis);
        List<Indicator> indicators = getPersistenceIndicators(analysis);
        for (Indicator indicator : indicators) {
            this.persist(indicator, useTdqAnalysis, analysis, report);
        }
    }

    /**
     * Decides which of the analysis's indicators are written. The loop in persist handles each
     * returned indicator once, in list order.
     */
    protected abstract List<Indicator> getPersistenceIndicators(Analysis analysis);

    /**
     * Called once per indicator with the analysis row already resolved, so implementations can
     * attach results to it.
     */
    protected abstract void persist(Indicator indicator, TdqAnalysis useTdqAnalysis, Analysis analysis, TdReport report);

    /**
     * Resolves the analysis row for a report and analysis pair. For example, with report UUID r1,
     * analysis UUID a9 and a stored version 3: if valueEqual matches, version 3 is cached and
     * nothing is written. If it differs, version 3 gets an end date of now and a new row with
     * version 4 is saved and cached.
     */
    protected TdqAnalysis getCachedTdqAnalysis(TdReport report, Analysis analysis) {
        TdqAnalysis cacheTdqAnalysis = null;
        // Proxies are resolved first so the UUIDs and metadata come from the loaded objects, not
        // from unresolved references.
        report = (TdReport) (report.eIsProxy() ? EObjectHelper.resolveObject(report) : report);
        analysis = (Analysis) (analysis.eIsProxy() ? EObjectHelper.resolveObject(analysis) : analysis);
        String reportUuid = ResourceHelper.getUUID(report);
        String analysisUuid = ResourceHelper.getUUID(analysis);
        // String.valueOf turns a null report UUID into the text null instead of throwing, so the
        // key is always built.
        String uniKey = new StringBuilder(String.valueOf(reportUuid)).append(analysisUuid).toString();
        cacheTdqAnalysis = this.tdqAnalysisCache.get(uniKey);
        if (cacheTdqAnalysis != null) {
            return cacheTdqAnalysis;
        }
        boolean isNeedSave = false;
        // The candidate is built even when a stored row turns out to be equal; it is then thrown
        // away.
        TdqAnalysis createTdqAnalysis = createTdqAnalysis(report, analysis);
        TdqAnalysis dbTdqAnalysis = null;
        List<?> existTdqAnalysis = getCurrentExistTdqAnalysis(reportUuid, analysisUuid);
        // No row exists for this pair yet, so the new candidate is saved as the first version.
        if (existTdqAnalysis == null || existTdqAnalysis.size() == 0) {
            session.save(createTdqAnalysis);
            isNeedSave = true;
        } else {
            dbTdqAnalysis = (TdqAnalysis) existTdqAnalysis.get(0);
            // Closing the old row before saving the new one keeps at most one open row per pair.
            // The new version is the stored version plus one.
            if (!dbTdqAnalysis.valueEqual(createTdqAnalysis)) {
                dbTdqAnalysis.setAnEndDate(DateUtils.convert2StandardTime(new Date(System.currentTimeMillis())));
                session.update(dbTdqAnalysis);
                createTdqAnalysis.setAnVersion(dbTdqAnalysis.getAnVersion() + 1);
                session.save(createTdqAnalysis);
                isNeedSave = true;
            }
        }
        // The cache holds whichever row is current: the newly saved one, or the unchanged stored
        // one.
        cacheTdqAnalysis = isNeedSave ? createTdqAnalysis : dbTdqAnalysis;
        this.tdqAnalysisCache.put(uniKey, cacheTdqAnalysis);
        return cacheTdqAnalysis;
    }

    /**
     * The detached subquery finds the highest anVersion for the pair, and the outer query returns
     * rows carrying that version. Callers take the first element when more than one row matches.
     */
    private List<?> getCurrentExistTdqAnalysis(String reportUuid, String analysisUuid) {
        DetachedCriteria maxQuery = DetachedCriteria.forClass(TdqAnalysis.class).add(Expression.eq("repUuid", reportUuid))
                .add(Expression.eq("anUuid", analysisUuid)).setProjection(Projections.max("anVersion"));

        return session.createCriteria(TdqAnalysis.class).add(Expression.eq("repUuid", reportUuid))
                .add(Expression.eq("anUuid", analysisUuid)).add(Property.forName("anVersion").eq(maxQuery)).list();
    }

    /**
     * Builds an unsaved candidate from current metadata. The begin date is now and the end date is
     * SqlConstants.END_DATE, which marks the row as open. The version is left to the entity's
     * default.
     */
    private TdqAnalysis createTdqAnalysis(TdReport report, Analysis analysis) {
        TdqAnalysis dbAnalysis = new TdqAnalysis();
        dbAnalysis.setAnLabel(analysis.getName());
        String anaAuthor = MetadataHelper.getAuthor(analysis);
        // Text fields pass through afterHandleIsBlank. The analysis name and both creation dates
        // are stored exactly as returned.
        dbAnalysis.setAnAuthor(afterHandleIsBlank(anaAuthor));
        dbAnalysis.setAnCreationDate(analysis.getCreationDate());
        dbAnalysis.setAnBeginDate(new Date(System.currentTimeMillis()));
        dbAnalysis.setAnEndDate(SqlConstants.END_DATE);
        String dataFilter = ContextHelper.getDataFilterWithoutContext(analysis);
        dbAnalysis.setAnDataFilter(afterHandleIsBlank(dataFilter));
        String anaStatus = MetadataHelper.getDevStatus(analysis);
        dbAnalysis.setAnStatus(afterHandleIsBlank(anaStatus));
        dbAnalysis.setAnUuid(ResourceHelper.getUUID(analysis));
        String anaPurpose = MetadataHelper.getPurpose(analysis);
        dbAnalysis.setAnPurpose(afterHandleIsBlank(anaPurpose));
        String anaDescription = MetadataHelper.getDescription(analysis);
        dbAnalysis.setAnDescription(afterHandleIsBlank(anaDescription));

        dbAnalysis.setRepLabel(afterHandleIsBlank(report.getName()));
        String repAuthor = MetadataHelper.getAuthor(report);
        dbAnalysis.setRepAuthor(afterHandleIsBlank(repAuthor));
        dbAnalysis.setRepCreationDate(report.getCreationDate());
        String repStatus = MetadataHelper.getDevStatus(report);
        dbAnalysis.setRepStatus(afterHandleIsBlank(repStatus));
        dbAnalysis.setRepUuid(ResourceHelper.getUUID(report));
        String repPurpose = MetadataHelper.getPurpose(report);
        dbAnalysis.setRepPurpose(afterHandleIsBlank(repPurpose));
        String repDescription = MetadataHelper.getDescription(report);
        dbAnalysis.setRepDescription(afterHandleIsBlank(repDescription));
        String anType = MetadataHelper.getAnType(analysis);
        dbAnalysis.setAnType(afterHandleIsBlank(anType));
        return dbAnalysis;
    }

    /**
     * Null, empty and whitespace-only values all map to one placeholder string. Any other value is
     * returned unchanged, including values with surrounding spaces.
     */
    protected String afterHandleIsBlank(String proValue) {
        return StringUtils.isBlank(proValue) ? "NULL TALEND" : proValue;
    }

    /**
     * Same versioning as getCachedTdqAnalysis, applied to the element being analyzed. On a cache
     * miss the candidate is built before the database lookup, because the lookup needs its context
     * group id and context name.
     */
    public TdqAnalyzedElement getCacheTdqAnalyzedElement(ModelElement modelElement) {
        TdqAnalyzedElement cacheAnalyzedElement = null;
        // Resolving a proxy first gives the real UUID and lets the type switches inside
        // createTdqAnalyzedElement see the concrete object.
        modelElement = (ModelElement) (modelElement.eIsProxy() ? EObjectHelper.resolveObject(modelElement) : modelElement);
        String uuid = ResourceHelper.getUUID(modelElement);
        cacheAnalyzedElement = this.tdqAnaEleCache.get(uuid);
        if (cacheAnalyzedElement != null) {
            return cacheAnalyzedElement;
        }
        boolean isAnalyzedEleSaved = false;
        TdqAnalyzedElement createTdqAnalyzedElement = createTdqAnalyzedElement(modelElement);
        TdqAnalyzedElement dbAnalyzedElement = null;
        String eltContextGroupId = createTdqAnalyzedElement.getEltContextGroupId();
        String eltContextName = createTdqAnalyzedElement.getEltContextName();
        List<?> existTdqAnalyzedElement = getCurrentExistTdqAnalyzedElement(uuid, eltContextGroupId, eltContextName);
        // No stored row for this UUID and context combination, so the candidate is saved as the
        // first version.
        if (existTdqAnalyzedElement == null || existTdqAnalyzedElement.size() == 0) {
            session.save(createTdqAnalyzedElement);
            isAnalyzedEleSaved = true;
        } else {
            dbAnalyzedElement = (TdqAnalyzedElement) existTdqAnalyzedElement.get(0);
            // A stored row that differs is closed with the current time and updated. The candidate
            // is then saved one version higher.
            if (!dbAnalyzedElement.valueEqual(createTdqAnalyzedElement)) {
                dbAnalyzedElement.setEltEndDate(DateUtils.convert2StandardTime(new Date(System.currentTimeMillis())));
                session.update(dbAnalyzedElement);
                createTdqAnalyzedElement.setEltVersion(dbAnalyzedElement.getEltVersion() + 1);
                session.save(createTdqAnalyzedElement);
                isAnalyzedEleSaved = true;
            }
        }
        cacheAnalyzedElement = isAnalyzedEleSaved ? createTdqAnalyzedElement : dbAnalyzedElement;
        tdqAnaEleCache.put(uuid, cacheAnalyzedElement);
        return cacheAnalyzedElement;
    }

    /**
     * Same highest-version subquery as for analyses. Here the element UUID and both context fields
     * must all match, so the same element under another context keeps its own version chain.
     */
    private List<?> getCurrentExistTdqAnalyzedElement(String eltUuid, String eltContextGroupId, String eltContextName) {
        DetachedCriteria maxQuery = DetachedCriteria.forClass(TdqAnalyzedElement.class).add(Expression.eq("eltUuid", eltUuid))
                .add(Expression.eq("eltContextGroupId", eltContextGroupId)).add(
                        Expression.eq("eltContextName", eltContextName)).setProjection(Projections.max("eltVersion"));

        return session.createCriteria(TdqAnalyzedElement.class)
                .add(Expression.eq("eltUuid", eltUuid)).add(Property.forName("eltVersion").eq(maxQuery)).add(
                        Expression.eq("eltContextGroupId", eltContextGroupId)).add(
                        Expression.eq("eltContextName", eltContextName)).list();
    }

    /**
     * Calendar rows are looked up by exact calDate. A date with no matching row is queried again
     * on every call, because empty lists are not kept as hits.
     */
    protected List<?> getCachedTdqCalendars(Date calendarDate) {
        List<?> list = this.tdqCalendarsCache.get(calendarDate);
        if (list != null && !list.isEmpty()) {
            return list;
        }
        list = session.createCriteria(TdqCalendar.class).add(Expression.eq("calDate", calendarDate)).list();
        this.tdqCalendarsCache.put(calendarDate, list);
        return list;
    }

    /**
     * The query matches on the hour-and-minute label from getSimpleDateString, but the cache key
     * is the full Date. For example, 10:15:02 and 10:15:40 are looked up separately, though both
     * query the label 10:15.
     */
    protected List<?> getCachedTdqDayTimes(Date utcExecutionDate) {
        List<?> list = this.tdqDayTimesCache.get(utcExecutionDate);
        if (list != null && !list.isEmpty()) {
            return list;
        }
        list = session.createCriteria(TdqDayTime.class).add(Expression.eq("timeLabel", getSimpleDateString(utcExecutionDate))).list();
        this.tdqDayTimesCache.put(utcExecutionDate, list);
        return list;
    }

    /**
     * Returns all value rows whose valString equals the argument. An empty result is re-queried on
     * the next call.
     */
    protected List<?> getCachedTdqValues(String str) {
        List<?> list = this.tdqValuesCache.get(str);
        if (list != null && !list.isEmpty()) {
            return list;
        }
        list = session.createCriteria(TdqValues.class).add(Expression.eq("valString", str)).list();
        this.tdqValuesCache.put(str, list);
        return list;
    }

    /**
     * Builds an unsaved row describing where the element sits: column, table, schema, catalog and
     * connection. Every type switch runs first. The chain below then takes the first match in this
     * order: column, column set, metadata column, metadata table, connection, catalog, schema,
     * table or view, package, XML element. So earlier branches win when an object matches several
     * switches.
     */
    private TdqAnalyzedElement createTdqAnalyzedElement(ModelElement modelElement) {
        TdqAnalyzedElement dbAnalyzedElement = new TdqAnalyzedElement();
        // set values
        String uuid = ResourceHelper.getUUID(modelElement);
        dbAnalyzedElement.setEltUuid(uuid);
        dbAnalyzedElement.setEltBeginDate(DateUtils.convert2StandardTime(new Date(System.currentTimeMillis())));
        String columnName = null;
        String columnSetOwnerName = null;
        // Names start as the not-applicable marker. Later checks compare against that exact string
        // to tell whether a schema or catalog was found.
        String parentCatalogName = "N/A (TDQ)";
        String parentSchemaName = "N/A (TDQ)";
        Object parentPackage = null;
        TdColumn columnSwitch = (TdColumn) SwitchHelpers.COLUMN_SWITCH.doSwitch(modelElement);
        ColumnSet columnSetSwitch = (ColumnSet) SwitchHelpers.COLUMN_SET_SWITCH.doSwitch(modelElement);
        Package packageSwitch = (Package) SwitchHelpers.PACKAGE_SWITCH.doSwitch(modelElement);
        Connection conncetionSwitch = (Connection) GenericConnectionUtils.CONNECTION_SWITCH.doSwitch(modelElement);
        Catalog catalogSwitch = (Catalog) SwitchHelpers.CATALOG_SWITCH.doSwitch(modelElement);
        Schema schemaSwitch = (Schema) SwitchHelpers.SCHEMA_SWITCH.doSwitch(modelElement);
        TdTable tableSwitch = (TdTable) SwitchHelpers.TABLE_SWITCH.doSwitch(modelElement);
        TdView viewSwitch = (TdView) SwitchHelpers.VIEW_SWITCH.doSwitch(modelElement);
        MetadataColumn mColumnSwitch = (MetadataColumn) SwitchHelpers.METADATA_COLUMN_SWITCH.doSwitch(modelElement);
        MetadataTable mTableSwitch = (MetadataTable) SwitchHelpers.METADATA_TABLE_SWITCH.doSwitch(modelElement);
        TdXmlElementType xmlElementSwitch = (TdXmlElementType) SwitchHelpers.XMLELEMENTTYPE_SWITCH.doSwitch(modelElement);
        // Database column: the table name comes from the owning column set, which must be non-null
        // because getName is called on it directly. Schema and catalog names come from that
        // owner's parents.
        if (columnSwitch != null) {
            columnName = columnSwitch.getName();
            ColumnSet columnSetOwner = ColumnHelper.getColumnOwnerAsColumnSet(columnSwitch);
            columnSetOwnerName = columnSetOwner.getName();
            parentSchemaName = SchemaHelper.getParentSchema(columnSetOwner) == null ? "N/A (TDQ)" : SchemaHelper
                    .getParentSchema(columnSetOwner).getName();

            parentCatalogName = CatalogHelper.getParentCatalog(columnSetOwner) == null ? "N/A (TDQ)"
                    : CatalogHelper.getParentCatalog(columnSetOwner).getName();
            parentPackage = ColumnSetHelper.getParentCatalogOrSchema(columnSetOwner);
            // When the owner has a schema but no direct catalog, the catalog is looked up from the
            // parent package instead. This covers a schema that itself sits inside a catalog.
            if ("N/A (TDQ)".equals(parentCatalogName) && !"N/A (TDQ)".equals(parentSchemaName)) {
                parentCatalogName = CatalogHelper.getParentCatalog((ModelElement) parentPackage) == null ? "N/A (TDQ)"
                        : CatalogHelper.getParentCatalog((ModelElement) parentPackage).getName();
            }
            // These calls can replace both names with adapter names inside a running platform, or
            // with names taken from a JDBC URL in a standalone job. When neither applies, the
            // values found above are kept.
            parentSchemaName = findParentSchemaName((Package) parentPackage, parentSchemaName);
            parentCatalogName = findParentCatalogName((Package) parentPackage, parentCatalogName);
        } else if (columnSetSwitch != null) {
            // Table or view reached through the column-set switch: the column name is the marker
            // and the set's own name is the table name. Parent lookup then works as in the column
            // branch.
            columnName = "N/A (TDQ)";
            columnSetOwnerName = columnSetSwitch.getName();
            parentSchemaName = SchemaHelper.getParentSchema(columnSetSwitch) == null ? "N/A (TDQ)"
                    : SchemaHelper.getParentSchema(columnSetSwitch).getName();
            parentCatalogName = CatalogHelper.getParentCatalog(columnSetSwitch) == null ? "N/A (TDQ)"
                    : CatalogHelper.getParentCatalog(columnSetSwitch).getName();
            parentPackage = ColumnSetHelper.getParentCatalogOrSchema(columnSetSwitch);

            if ("N/A (TDQ)".equals(parentCatalogName) && !"N/A (TDQ)".equals(parentSchemaName)) {
                parentCatalogName = CatalogHelper.getParentCatalog((ModelElement) parentPackage) == null ? "N/A (TDQ)"
                        : CatalogHelper.getParentCatalog((ModelElement) parentPackage).getName();
            }
            parentSchemaName = findParentSchemaName((Package) parentPackage, parentSchemaName);
            parentCatalogName = findParentCatalogName((Package) parentPackage, parentCatalogName);
        } else if (mColumnSwitch != null) {
            columnName = mColumnSwitch.getLabel();
            MetadataTable mTable = ColumnHelper.getColumnOwnerAsMetadataTable(mColumnSwitch);
            columnSetOwnerName = mTable.getLabel();
            Namespace nameSpace = mTable.getNamespace();
            if (nameSpace != null) {
                if (nameSpace instanceof RecordFile) {
                    // parentPackage is set only for a RecordFile. A generic connection is found
                    // again in the connection step below.
                    parentPackage = (RecordFile) mTable.getNamespace();
                    parentSchemaName = ((RecordFile) parentPackage).getName();
                    parentCatalogName = ((RecordFile) parentPackage).getName();
                } else if (nameSpace instanceof GenericConnection) {
                    parentSchemaName = GenericConnectionUtil.getSchemaName((GenericConnection) nameSpace);
                    parentCatalogName = GenericConnectionUtil.getDatabase((GenericConnection) nameSpace);
                }
            }
        } else if (mTableSwitch != null) {
            columnName = "N/A (TDQ)";
            columnSetOwnerName = mTableSwitch.getLabel();
            Namespace nameSpace = mTableSwitch.getNamespace();
            // Only a RecordFile namespace fills the schema and catalog here. Any other namespace
            // leaves both at the marker.
            if (nameSpace != null && nameSpace instanceof RecordFile) {
                parentPackage = (RecordFile) nameSpace;
                parentSchemaName = ((RecordFile) parentPackage).getName();
                parentCatalogName = ((RecordFile) parentPackage).getName();
            }
        } else if (conncetionSwitch != null) {
            // A connection analyzed as a whole has no column, table, schema or catalog, so all
            // four stay at the marker.
            columnName = "N/A (TDQ)";
            columnSetOwnerName = "N/A (TDQ)";
            parentCatalogName = "N/A (TDQ)";
            parentSchemaName = "N/A (TDQ)";
        } else if (catalogSwitch != null) {
            columnName = "N/A (TDQ)";
            columnSetOwnerName = "N/A (TDQ)";
            parentPackage = catalogSwitch;
            parentSchemaName = "N/A (TDQ)";
            // The catalog name is read through CatalogAdapter, as it is in findParentCatalogName
            // when the platform is running.
            parentCatalogName = new CatalogAdapter((Catalog) parentPackage).getName();
        } else if (schemaSwitch != null) {
            columnName = "N/A (TDQ)";
            columnSetOwnerName = "N/A (TDQ)";
            parentPackage = schemaSwitch;
            parentSchemaName = new SchemaAdapter((Schema) parentPackage).getName();
            // A schema without a parent catalog keeps the marker as its catalog name.
            parentCatalogName = CatalogHelper.getParentCatalog(schemaSwitch) == null ? "N/A (TDQ)"
                    : new CatalogAdapter(CatalogHelper.getParentCatalog(schemaSwitch)).getName();
        } else if (tableSwitch != null || viewSwitch != null) {
            // This branch runs only when the column-set switch did not match. It sets no parent
            // package, so no connection is found for it below.
            columnName = "N/A (TDQ)";
            columnSetOwnerName = "N/A (TDQ)";
            parentCatalogName = "N/A (TDQ)";
        } else if (packageSwitch != null) {
            columnName = "N/A (TDQ)";
            columnSetOwnerName = "N/A (TDQ)";
            // A generic package keeps the marker names, but setting parentPackage lets the
            // connection lookup below use it.
            parentPackage = packageSwitch;
        } else if (xmlElementSwitch != null) {
            // "Column Name" can be an "Xml Element Type"
            columnName = xmlElementSwitch.getName();
            // The parent element must be non-null, because its name becomes the table name.
            ModelElement parentElement = (ModelElement) XmlElementHelper.getParentElement(xmlElementSwitch);
            columnSetOwnerName = parentElement.getName();

            // When the element belongs to an XML document, that document's name is used as both
            // schema and catalog, and the document becomes the parent package.
            TdXmlSchema xmlDocument = xmlElementSwitch.getOwnedDocument();
            if (xmlDocument != null) {
                parentSchemaName = xmlDocument.getName();
                parentCatalogName = xmlDocument.getName();
                parentPackage = xmlDocument;
            }
        }
        dbAnalyzedElement.setEltColumnName(columnName);

        // set connection fields
        String connectionName = "N/A (TDQ)";
        String connectionUrl = "N/A (TDQ)";
        String eltContextGroupId = "EMPTY (TDQ)";
        String eltContextGroupName = "EMPTY (TDQ)";
        String eltContextName = "EMPTY (TDQ)";
        Object connectionObject = null;
        // The connection is found in priority order: the element itself, then the data provider of
        // the parent package, then that of the column's catalog or schema, then a
        // GenericConnection namespace on a metadata column's table.
        if (conncetionSwitch != null) {
            connectionName = conncetionSwitch.getName();
            connectionObject = conncetionSwitch;
        } else if (parentPackage != null) {
            connectionObject = ConnectionHelper.getTdDataProvider((Package) parentPackage);
            if (connectionObject != null) {
                connectionName = ((Connection) connectionObject).getName();
            }
        } else if (columnSwitch != null) {
            connectionObject = ConnectionHelper.getTdDataProvider(ColumnSetHelper
                    .getParentCatalogOrSchema(ColumnHelper.getColumnOwnerAsColumnSet(columnSwitch)));
            if (connectionObject != null) {
                connectionName = ((Connection) connectionObject).getName();
            }
        } else if (mColumnSwitch != null) {
            MetadataTable mTable = ColumnHelper.getColumnOwnerAsMetadataTable(mColumnSwitch);
            Namespace nameSpace = mTable.getNamespace();
            if (nameSpace != null && nameSpace instanceof GenericConnection) {
                connectionObject = (GenericConnection) nameSpace;
                if (connectionObject != null) {
                    connectionName = ((Connection) connectionObject).getName();
                }
            }
        }
        String connectionUuid = "N/A (TDQ)";
        if (connectionObject != null) {
            connectionUuid = ResourceHelper.getUUID((EObject) connectionObject);
            // Only context-mode connections fill the context fields. Otherwise the empty markers
            // stay, and they are also part of the database match key.
            if (((Connection) connectionObject).isContextMode()) {
                eltContextGroupId = ((Connection) connectionObject).getContextId();
                // Platform.isRunning tells whether an Eclipse platform is active. When it is not,
                // context details come from JVM system properties and the repository context
                // service.
                if (Platform.isRunning()) {
                    eltContextName = ((Connection) connectionObject).getContextName();
                    eltContextGroupName = ContextUtils.getContextItemById2(eltContextGroupId).getProperty().getLabel();
                } else {
                    // The context name comes from the job context name system property. It may be
                    // absent, in which case it becomes Default below.
                    eltContextName = System.getProperty("talend.jobContextName");//$NON-NLS-N$
                    IRepositoryContextService repositoryContextService = CoreRuntimePlugin.getInstance()
                            .getRepositoryContextService();
                    // Only database and file connections are swapped for the result of
                    // cloneOriginalValueConnection. The URL read below then comes from that
                    // returned connection.
                    if (DatabaseConnection.class.isInstance(connectionObject)) {
                        connectionObject = repositoryContextService
                                .cloneOriginalValueConnection((DatabaseConnection) connectionObject);
                    } else if (FileConnection.class.isInstance(connectionObject)) {
                        connectionObject = repositoryContextService.cloneOriginalValueConnection((FileConnection) connectionObject);
                    }
                    // The group name comes from the job name system property. A blank value
                    // becomes FromComponent.
                    eltContextGroupName = System.getProperty("talend.jobName");//$NON-NLS-N$
                    if (StringUtils.isBlank(eltContextGroupName)) {
                        eltContextGroupName = "FromComponent";
                    }
                }
                // Both branches can produce a null or empty context name, so Default is applied
                // after either of them.
                if (eltContextName == null || "".equals(eltContextName)) {
                    eltContextName = "Default";
                }
            }
            // The URL is read after any replacement above, so in a standalone job it comes from
            // the connection returned by the context service.
            connectionUrl = GenericConnectionUtils.getURL((Connection) connectionObject);
        }
        int eltSize = 0;
        // Only database and metadata columns have a real size, and their length is cast to int.
        // Every other element stores SqlConstants.DEFAULT_INT.
        if (columnSwitch != null) {
            eltSize = (int) columnSwitch.getLength();
        } else if (mColumnSwitch != null) {
            eltSize = (int) mColumnSwitch.getLength();
        } else {
            eltSize = SqlConstants.DEFAULT_INT;
        }

        dbAnalyzedElement.setEltConnectionName(connectionName);
        dbAnalyzedElement.setEltConnectionUuid(connectionUuid);
        // An open row carries SqlConstants.END_DATE until a later version closes it.
        dbAnalyzedElement.setEltEndDate(DateUtils.convert2StandardTime(SqlConstants.END_DATE));
        // Only empty or null names become Default. The markers are non-empty, so they pass through
        // unchanged.
        if (StringUtils.isEmpty(parentCatalogName)) {
            parentCatalogName = "Default";
        }
        if (StringUtils.isEmpty(parentSchemaName)) {
            parentSchemaName = "Default";
        }
        dbAnalyzedElement.setEltSchemaName(parentSchemaName);
        dbAnalyzedElement.setEltCatalogName(parentCatalogName);
        dbAnalyzedElement.setEltTableName(columnSetOwnerName);
        dbAnalyzedElement.setEltConnectionUrl(connectionUrl);
        dbAnalyzedElement.setEltSize(eltSize);
        dbAnalyzedElement.setEltProjectName(ResourceManager.getRootProjectName());
        String rootProjectDescription = ResourceManager.getRootProjectDescription();
        // Descriptions longer than 200 characters are logged and cut. For example, a 250-character
        // description keeps its first 200 characters.
        if (rootProjectDescription.length() > 200) {
            log.warn(Messages.getString("ColumnAnaPersistenceHandler.dataTooLong2", rootProjectDescription)); //$NON-NLS-1$
            rootProjectDescription = rootProjectDescription.substring(0, 200);
        }
        dbAnalyzedElement.setEltProjectDescription(rootProjectDescription);

        dbAnalyzedElement.setEltContextGroupId(eltContextGroupId);
        dbAnalyzedElement.setEltContextGroupName(eltContextGroupName);
        dbAnalyzedElement.setEltContextName(eltContextName);

        return dbAnalyzedElement;
    }

    /**
     * Returns a catalog name for the package, or the incoming name when none can be determined.
     * The package is used directly when its EClass is exactly Catalog; otherwise its parent is
     * checked the same way.
     */
    private String findParentCatalogName(Package currentPackage, String parentCatalogName) {
        if (currentPackage != null) {
            Catalog catalog = null;
            if (RelationalPackage.eINSTANCE.getCatalog().equals(currentPackage.eClass())) {
                catalog = (Catalog) currentPackage;
            } else {
                Package pkg = ColumnSetHelper.getParentCatalogOrSchema(currentPackage);
                if (pkg != null && RelationalPackage.eINSTANCE.getCatalog().equals(pkg.eClass())) {
                    catalog = (Catalog) pkg;
                }
            }
            if (catalog != null) {
                // Inside a running platform the adapter name is returned straight away.
                if (Platform.isRunning()) {
                    return new CatalogAdapter(catalog).getName();
                } else {
                    DatabaseConnection dbConn = null;
                    // In a standalone job only the catalog's first data manager is considered, and
                    // only when it is a DatabaseConnection.
                    EList<DataManager> dataManager = catalog.getDataManager();
                    if (dataManager != null && !dataManager.isEmpty() && dataManager.get(0) != null
                            && dataManager.get(0) instanceof DatabaseConnection) {
                        dbConn = (DatabaseConnection) dataManager.get(0);
                    }
                    if (dbConn != null) {
                        // Only general JDBC connections go through URL extraction. For any other
                        // database type the incoming name is returned, not the adapter name.
                        if (EDatabaseTypeName.GENERAL_JDBC.getXMLType().equals(dbConn.getDatabaseType())) {

                            IUrlDbNameExtractor extractorInstance = ExtractorFactory.getExtractorInstance(dbConn,
                                    "Default", "Default");
                            if (extractorInstance != null) {
                                // A non-blank JDBC URL from the standalone job context properties
                                // replaces the extractor's URL before it parses the schema or SID.
                                String jdbcUrl = ExtractorFactory.getJdbcUrl(ExtractorFactory
                                        .getSTANDALONE_JOB_CONTEXT_PROPERTIES());
                                if (!StringUtils.isBlank(jdbcUrl)) {
                                    extractorInstance.setUrl(jdbcUrl);
                                }
                                extractorInstance.initUiSchemaOrSID();
                                // Element 0 of the extract result is read as the catalog name. A
                                // blank value falls back to the adapter name.
                                String cagalogName = (String) extractorInstance.getExtractResult().get(0);
                                return StringUtils.isBlank(cagalogName) ? new CatalogAdapter(catalog).getName() : cagalogName;
                            }
                        }
                    }
                }
            }
        }
        return parentCatalogName;
    }

    /**
     * Same approach as findParentCatalogName, but it applies only when the package's EClass is
     * exactly Schema, and the package itself is never replaced by its parent.
     */
    private String findParentSchemaName(Package currentPackage, String parentSchemaName) {
        if (currentPackage != null && RelationalPackage.eINSTANCE.getSchema().equals(currentPackage.eClass())) {

            if (Platform.isRunning()) {
                return new SchemaAdapter((Schema) currentPackage).getName();
            } else {

                DatabaseConnection dbConn = null;
                // The connection is taken from the containing catalog's first data manager when
                // there is one. Otherwise the schema's own first data manager is used.
                if (currentPackage.eContainer() != null
                        && RelationalPackage.eINSTANCE.getCatalog().equals(currentPackage.eContainer().eClass())) {
                    EList<DataManager> dataManager = ((Catalog) currentPackage.eContainer()).getDataManager();
                    if (dataManager != null && !dataManager.isEmpty() && dataManager.get(0) != null
                            && dataManager.get(0) instanceof DatabaseConnection) {
                        dbConn = (DatabaseConnection) dataManager.get(0);
                    }
                }

                if (dbConn == null) {
                    EList<DataManager> dataManager = ((Schema) currentPackage).getDataManager();
                    if (dataManager != null && !dataManager.isEmpty() && dataManager.get(0) != null
                            && dataManager.get(0) instanceof DatabaseConnection) {
                        dbConn = (DatabaseConnection) dataManager.get(0);
                    }
                }

                if (dbConn != null) {
                    if (EDatabaseTypeName.GENERAL_JDBC.getXMLType().equals(dbConn.getDatabaseType())) {

                        IUrlDbNameExtractor extractorInstance = ExtractorFactory.getExtractorInstance(dbConn,
                                "Default", "Default");
                        if (extractorInstance != null) {
                            String jdbcUrl = ExtractorFactory.getJdbcUrl(ExtractorFactory.getSTANDALONE_JOB_CONTEXT_PROPERTIES());
                            if (!StringUtils.isBlank(jdbcUrl)) {
                                extractorInstance.setUrl(jdbcUrl);
                            }
                            extractorInstance.initUiSchemaOrSID();
                            // Element 1 of the extract result is read as the schema name. A blank
                            // value falls back to the adapter name.
                            String schemaName = (String) extractorInstance.getExtractResult().get(1);
                            return StringUtils.isBlank(schemaName) ? new SchemaAdapter((Schema) currentPackage).getName()
                                    : schemaName;
                        }
                    }
                }
            }
        }
        return parentSchemaName;
    }

    /**
     * Finds or creates the options row matching the indicator's regex and text flags. Despite the
     * name, the cache is checked only after the candidate is fully built, because the candidate
     * itself is the search key.
     */
    protected TdqIndicatorOptions getCachedTdqIndvOptions(Indicator indicator) {

        TdqIndicatorOptions createOptions = new TdqIndicatorOptions();
        char isCaseSensitive = 'N';
        char isCountNulls = 'N';
        char isCountBlanks = 'N';

        PatternMatchingIndicator patternIndicator = PATTERN_IND_SWITCH.doSwitch(indicator);
        // Indicators that match neither a pattern nor a matching UDI keep the blank placeholder as
        // their regex.
        String regexp = "NULL TALEND";
        if (patternIndicator != null) {
            // The pattern's name is used when available; otherwise the indicator's own name.
            regexp = IndicatorHelper.getPatternName(patternIndicator);
            if (regexp == null) {
                regexp = patternIndicator.getName();
            }
        } else if (UDIHelper.isMatching(indicator)) {
            regexp = indicator.getName();
        }
        // With text parameters, case sensitivity is the inverse of ignoreCase. For example,
        // ignoreCase true, useNulls false and useBlank true give N, N, Y.
        if (indicator.getParameters() != null && indicator.getParameters().getTextParameter() != null) {
            isCaseSensitive = indicator.getParameters().getTextParameter().isIgnoreCase() ? 'N' : 'Y';
            isCountNulls = indicator.getParameters().getTextParameter().isUseNulls() ? 'Y' : 'N';
            isCountBlanks = indicator.getParameters().getTextParameter().isUseBlank() ? 'Y' : 'N';
        } else {
            // Without text parameters all three flags become U, which is a value distinct from Y
            // and N.
            isCaseSensitive = 'U';
            isCountNulls = 'U';
            isCountBlanks = 'U';
        }
        createOptions.setInoCaseSensitive(isCaseSensitive);
        createOptions.setInoCountNulls(isCountNulls);
        createOptions.setInoCountBlanks(isCountBlanks);
        createOptions.setInoRegexp(regexp);

        if (optionsListcache.indexOf(createOptions) != -1) {
            return optionsListcache.get(optionsListcache.indexOf(createOptions));
        }

        // On a cache miss the database is searched on all four fields, and the first match is
        // reused.
        List<?> list = session.createCriteria(TdqIndicatorOptions.class).add(Expression.eq("inoCaseSensitive", isCaseSensitive)).add(
                Expression.eq("inoRegexp", regexp)).add(Expression.eq("inoCountNulls", isCountNulls)).add(
                Expression.eq("inoCountBlanks", isCountBlanks)).list();

        if (list != null && !list.isEmpty()) {
            TdqIndicatorOptions currentTdqOptions = (TdqIndicatorOptions) list.get(0);
            optionsListcache.add(currentTdqOptions);
            return currentTdqOptions;
        } else {
            optionsListcache.add(createOptions);
            return createOptions;
        }

    }

    /**
     * Same versioning as the analysis lookup, keyed by the definition's UUID. The difference is
     * that a changed definition's new version is queued in needSaveObjects instead of being saved
     * here.
     */
    protected TdqIndicatorDefinition getCachedTdqIndicatorDef(Indicator indicator) {
        // get indicator data
        String indUuid = ResourceHelper.getUUID(indicator.getIndicatorDefinition());
        TdqIndicatorDefinition cacheIndicatorDefinition = tdqIndDefinitionCache.get(indUuid);
        if (cacheIndicatorDefinition != null) {
            return cacheIndicatorDefinition;
        }

        boolean isIndicatorSaved = false;
        TdqIndicatorDefinition createTdqIndicatorDefinition = createTdqIndicatorDefinition(indicator);
        TdqIndicatorDefinition dbIndDefinition = null;
        List<?> existTdqIndicatorDefinition = getCurrentExistTdqIndicatorDefinition(indUuid);
        // No row exists yet, so the freshly built definition becomes the cached result.
        if (existTdqIndicatorDefinition == null || existTdqIndicatorDefinition.size() == 0) {
            isIndicatorSaved = true;
        } else {
            dbIndDefinition = (TdqIndicatorDefinition) existTdqIndicatorDefinition.get(0);

            // isIndicator is true only when the definition's EClass is exactly
            // IndicatorDefinition. Any other definition type must also have matching labels, with
            // null treated as an empty string.
            boolean isIndicator = DefinitionPackage.eINSTANCE.getIndicatorDefinition().equals(
                    indicator.getIndicatorDefinition().eClass());
            boolean isEqual = dbIndDefinition.valueEqual(createTdqIndicatorDefinition);

            // for user definitions, a changed label also counts as a change
            if (!isIndicator) {
                isEqual = isEqual
                        && StringUtils.defaultString(dbIndDefinition.getIndLabel()).equals(
                                StringUtils.defaultString(createTdqIndicatorDefinition.getIndLabel()));
            }
            if (!isEqual) {
                // The old row is closed and updated right away. Its successor, one version higher,
                // goes into needSaveObjects.
                dbIndDefinition.setIndEndDate(DateUtils.convert2StandardTime(new Date(System.currentTimeMillis())));
                session.update(dbIndDefinition);
                // This is the same object as the candidate, so the cached result carries the new
                // version number.
                TdqIndicatorDefinition createTdqIndicatorDefinitionUpdated = createTdqIndicatorDefinition;
                createTdqIndicatorDefinitionUpdated.setIndVersion(dbIndDefinition.getIndVersion() + 1);
                needSaveObjects.add(createTdqIndicatorDefinitionUpdated);
                isIndicatorSaved = true;
            }
        }
        cacheIndicatorDefinition = isIndicatorSaved ? createTdqIndicatorDefinition : dbIndDefinition;
        tdqIndDefinitionCache.put(indUuid, cacheIndicatorDefinition);
        return cacheIndicatorDefinition;
    }

    /**
     * Returns the stored definition rows at the highest indVersion for this UUID.
     */
    private List<?> getCurrentExistTdqIndicatorDefinition(String indUuid) {
        DetachedCriteria maxQuery = DetachedCriteria.forClass(TdqIndicatorDefinition.class).add(Expression.eq("indUuid", indUuid))
                .setProjection(Projections.max("indVersion"));

        return session.createCriteria(TdqIndicatorDefinition.class).add(Expression.eq("indUuid", indUuid))
                .add(Property.forName("indVersion").eq(maxQuery)).list();
    }

    /**
     * Builds an unsaved candidate with begin date now and end date SqlConstants.END_DATE. Getting
     * the category label can reload the indicator's definition, which then affects the purpose and
     * description read afterwards.
     */
    private TdqIndicatorDefinition createTdqIndicatorDefinition(Indicator indicator) {
        TdqIndicatorDefinition dbIndicatorDefinition = new TdqIndicatorDefinition();
        dbIndicatorDefinition.setIndUuid(getIndicatorDefinitionUuid(indicator));
        dbIndicatorDefinition.setIndBeginDate(DateUtils.convert2StandardTime(new Date(System.currentTimeMillis())));
        dbIndicatorDefinition.setIndCategory(getCategoryLabel(indicator));
        dbIndicatorDefinition.setIndEndDate(DateUtils.convert2StandardTime(SqlConstants.END_DATE));
        dbIndicatorDefinition.setIndLabel(getIndicatorDefinitionInternationalLabel(indicator));

        dbIndicatorDefinition.setIndCategUuid(getCategoryUuid(indicator));

        dbIndicatorDefinition.setIndCritical(SqlConstants.DEFAULT_CRITICAL_INT);
        // Purpose and description are stored as returned, without the blank placeholder applied to
        // analysis fields.
        dbIndicatorDefinition.setIndPurpose(MetadataHelper.getPurpose(indicator.getIndicatorDefinition()));
        dbIndicatorDefinition.setIndDescription(MetadataHelper.getDescription(indicator.getIndicatorDefinition()));

        return dbIndicatorDefinition;
    }

    /**
     * A missing definition, or a definition with no UUID, is logged and stored as the blank
     * placeholder instead of null.
     */
    private String getIndicatorDefinitionUuid(Indicator indicator) {
        IndicatorDefinition indicatorDefinition = indicator.getIndicatorDefinition();
        if (indicatorDefinition == null) {
            log.warn(Messages.getString("AbstractPersistenceHandler.cannot", indicator.getName())); //$NON-NLS-1$

            return "NULL TALEND";
        } else {
            String uuid = ResourceHelper.getUUID(indicatorDefinition);
            if (uuid == null) {
                log.warn(Messages.getString("AbstractPersistenceHandler.cannot2", indicatorDefinition.getName())); //$NON-NLS-1$

                return "NULL TALEND";
            }
            return uuid;
        }
    }

    /**
     * Uses the first category. Its label is internationalized only when the definition's EClass is
     * exactly IndicatorDefinition; other types keep the raw label.
     */
    private String getCategoryLabel(Indicator indicator) {
        IndicatorCategory category = getCategory(indicator);
        if (category == null) {
            return "NULL TALEND";
        }

        if (DefinitionPackage.eINSTANCE.getIndicatorDefinition().equals(indicator.getIndicatorDefinition().eClass())) {
            return InternationalizationUtil.getCategoryInternationalizationLabel(category.getLabel());
        }

        return category.getLabel();
    }

    /**
     * Returns null with a warning when there is no definition or no category. Only the first
     * category is ever used.
     */
    private IndicatorCategory getCategory(Indicator indicator) {
        if (indicator.getIndicatorDefinition() == null || indicator.getIndicatorDefinition().getCategories().isEmpty()) {
            log.warn(Messages.getString("AbstractPersistenceHandler.cannot3", indicator.getName())); //$NON-NLS-1$
            return null;
        }
        IndicatorCategory indicatorCategory = indicator.getIndicatorDefinition().getCategories().get(0);
        // an unresolved category means the definition is stale, so reload it
        if (indicatorCategory.eIsProxy()) {
            // The reload replaces the indicator's definition with the one DefinitionHandler
            // returns for the same UUID. Later reads through this indicator see the replacement,
            // whose first category is then used.
            IndicatorDefinition indicatorDefinition = indicator.getIndicatorDefinition();
            indicator.setIndicatorDefinition(DefinitionHandler.getInstance().getDefinitionById(
                    ResourceHelper.getUUID(indicatorDefinition)));
            indicatorCategory = indicator.getIndicatorDefinition().getCategories().get(0);
        }
        return indicatorCategory;
    }

    /**
     * Falls back to the definition's name, or to the placeholder when that name is null. The
     * repository property label is used, internationalized, only for definitions whose EClass is
     * exactly IndicatorDefinition.
     */
    private String getIndicatorDefinitionInternationalLabel(Indicator indicator) {
        IndicatorDefinition indicatorDefinition = indicator.getIndicatorDefinition();
        if (indicatorDefinition == null) {
            log.error(Messages.getString("AbstractPersistenceHandler.cannot", indicator.getName())); //$NON-NLS-1$
            return "NULL TALEND";
        }
        String returnLabel = indicatorDefinition.getName();
        if (returnLabel == null) {
            returnLabel = "NULL TALEND";
        }
        org.talend.core.model.properties.Property property = PropertyHelper.getProperty(indicatorDefinition);
        if (property == null) {
            log.error(Messages.getString("AbstractPersistenceHandler.cannot4", indicator.getName())); //$NON-NLS-1$
            return returnLabel;
        }
        String label = property.getLabel();

        if (label == null) {
            log.error(Messages.getString("AbstractPersistenceHandler.isnull", indicator.getName())); //$NON-NLS-1$
            return returnLabel;
        }

        if (DefinitionPackage.eINSTANCE.getIndicatorDefinition().equals(indicatorDefinition.eClass())) {
            return InternationalizationUtil.getDefinitionInternationalizationLabel(label);
        } else {
            return returnLabel;
        }
    }

    /**
     * Gives the first category's UUID. Both a missing category and a missing UUID yield the blank
     * placeholder.
     */
    private String getCategoryUuid(Indicator indicator) {
        IndicatorCategory category = getCategory(indicator);
        if (category == null) {
            return "NULL TALEND";
        }
        String uuid = ResourceHelper.getUUID(category);
        if (uuid == null) {
            log.error(Messages.getString("AbstractPersistenceHandler.cannot4", category.getName())); //$NON-NLS-1$
            return "NULL TALEND";
        }
        return uuid;
    }

    /**
     * Formats the time as HH:mm in the JVM's default time zone; for example 14:05:59 gives 14:05.
     * That label is the key getCachedTdqDayTimes matches against.
     */
    protected String getSimpleDateString(Date date) {
        GregorianCalendar paremCal = new GregorianCalendar();
        paremCal.setTime(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * Returns Y when the value lies inside the threshold range, else N. dThreshold needs at least
     * two entries and currentValue must be non-null.
     */
    protected char isInRange(String dThreshold[], String currentValue) {
        char dThreshOk;
        // A null or empty bound becomes infinite, leaving that side open. For example, thresholds
        // of empty and 10 give Y for 7 and N for 12.
        double dMinValue = StringUtils.isEmpty(dThreshold[0]) ? Double.NEGATIVE_INFINITY
                : Double.valueOf(dThreshold[0]).doubleValue();

        double dMaxValue = StringUtils.isEmpty(dThreshold[1]) ? Double.POSITIVE_INFINITY
                : Double.valueOf(dThreshold[1]).doubleValue();
        double currentDoubleValue = 0;

        // An empty value, or the text Double produces for NaN, is reported as N without being
        // parsed.
        if (!currentValue.equals("") && !currentValue.equals(Double.valueOf(Double.NaN).toString())) {
            currentDoubleValue = StringFormatUtil.parseDouble(currentValue);
            // percentage values are compared with thresholds scaled by 100
            if (currentValue.indexOf('%') > 0) {
                // A value counts as a percentage only when % appears after its first character.
                // Finite bounds pass through formatFourDecimalDouble and are then multiplied by
                // 100, so a maximum of 0.5 is compared as 50.
                if (!Double.isInfinite(dMinValue)) {
                    dMinValue = StringFormatUtil.formatFourDecimalDouble(dMinValue);
                }
                if (!Double.isInfinite(dMaxValue)) {
                    dMaxValue = StringFormatUtil.formatFourDecimalDouble(dMaxValue);
                }
                // Each bound check also passes when ChartDataEntity.considerDelta accepts the
                // value against that scaled bound.
                if ((ChartDataEntity.considerDelta(currentDoubleValue, dMinValue * 100) || currentDoubleValue >= dMinValue * 100)
                        && (ChartDataEntity.considerDelta(currentDoubleValue, dMaxValue * 100) || currentDoubleValue <= dMaxValue * 100)) {
                    dThreshOk = 'Y';
                } else {
                    dThreshOk = 'N';
                }
            } else if (currentDoubleValue >= dMinValue && currentDoubleValue <= dMaxValue) {
                dThreshOk = 'Y';
            } else {
                dThreshOk = 'N';
            }

        } else {
            dThreshOk = 'N';
        }
        return dThreshOk;
    }

    @Override
    public Object[] getNeedSaveObjects() {
        return needSaveObjects.toArray();
    }

    @Override
    public void clearCache() {
        this.tdqAnalysisCache.clear();
        this.tdqAnaEleCache.clear();
        this.tdqIndDefinitionCache.clear();
        this.needSaveObjects.clear();
        this.optionsListcache.clear();
        this.tdqValuesCache.clear();
    }

}
