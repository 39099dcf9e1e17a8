/*
 * Builds the connection client, the record schema and the records for a data stewardship campaign.
 * getTDSClient checks the datastore settings and returns a client on which initAuthentication has
 * been called. guessSchema asks that client for the campaign detail and turns its fields, plus
 * metadata fields, into a schema whose entries are all nullable. A caller then stores a schema
 * with setRecordSchema, and convertToRecord uses that stored schema to turn each fetched map into
 * a Record, so the schema must be set before any conversion. fetchParticipants reuses getTDSClient
 * to look up who is assigned to tasks in a given state.
 */
package org.talend.components.datastewardship.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.datastewardship.common.CampaignType;
import org.talend.components.datastewardship.common.TdsUtils;
import org.talend.components.datastewardship.datastore.DSDataStore;
import org.talend.datastewardship.client.CampaignDetail;
import org.talend.datastewardship.client.CampaignDetail.RecordField;
import org.talend.datastewardship.client.TDSClient;
import org.talend.datastewardship.client.TDSClientImpl;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.configuration.Configuration;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
@Slf4j
public class DSService {

    @Service
    private I18nMessage i18n;

    /**
     * Schema shared between setRecordSchema and convertToRecord. It is held per service instance,
     * so one schema serves every conversion until it is replaced.
     */
    private Schema schema;

    @Service
    private RecordBuilderFactory recordBuilderFactory;

    /**
     * Returns TDSClient instance for the specified datastore
     * 
     * @param datastore
     * @return
     */
    public TDSClient getTDSClient(@Configuration("datastore") final DSDataStore datastore) {
        // The checks run in this order: empty URL, then empty token, then a URL containing '#'.
        // The first check that fails decides the error message.
        if (datastore.getUrl() == null || datastore.getUrl().isEmpty()) {
            throw new ComponentException(this.i18n.errorEmptyURL());
        }
        if (datastore.getPersonalAccessToken() == null || datastore.getPersonalAccessToken().isEmpty()) {
            // A missing token is reported with the empty-password message.
            throw new ComponentException(this.i18n.errorEmptyPassword());
        }
        if (datastore.getUrl().contains("#")) {
            throw new ComponentException(this.i18n.hostNotValidated(datastore.getUrl()));
        }
        // Callers get the result of initAuthentication on the new client, not the bare client.
        return new TDSClientImpl(datastore.getUrl(), datastore.getPersonalAccessToken()).initAuthentication();
    }

    /**
     * Returns generic schema without any data introspection It contains data fields plus some campaign metadata excluding
     * task sub-fields like id, version, lastModified, lastAction or others
     * 
     * @param tdsClient
     * @param campaignName :
     * @param laxSchema if true - all field types set as string
     * @param goldenOnly returns list of golden and audit fields for Match campaign or only imported fields for Quality
     * campaign
     * @return generic schema for campaign
     * @throws IOException
     */
    public Schema guessSchema(TDSClient tdsClient, String campaignName, boolean laxSchema, boolean goldenOnly)
            throws IOException {
        Schema.Entry.Builder entryBuilder = recordBuilderFactory.newEntryBuilder();
        Schema.Builder schemaBuilder = recordBuilderFactory.newSchemaBuilder(Schema.Type.RECORD);

        CampaignDetail campaignDetail = tdsClient.fetchCampaignDetail(campaignName);
        List<RecordField> allFields = new ArrayList<RecordField>();
        // The campaign's data fields come first, so they precede the metadata fields in the schema
        // order.
        allFields.addAll(campaignDetail.getFields());

        // type as label?
        CampaignType campaignType = CampaignType.valueOf(campaignDetail.getType());
        // The metadata list depends on the campaign type and on goldenOnly. The type comes from
        // valueOf above, which throws IllegalArgumentException for a type name that is no
        // CampaignType constant.
        List<RecordField> fields = TdsUtils.getMetadataFields(campaignType, goldenOnly);
        allFields.addAll(fields);

        for (RecordField field : allFields) {
            Schema.Type type = null;
            // In strict mode the campaign's type name maps to a schema type. For example,
            // "decimal" becomes DOUBLE, both "date" and "time" become DATETIME, "timestamp"
            // becomes LONG, and any unknown name falls back to STRING. In lax mode every entry is
            // STRING.
            if (laxSchema == false) {
                switch (field.getType()) {
                case "integer":
                    type = Schema.Type.INT;
                    break;
                case "decimal":
                    type = Schema.Type.DOUBLE;
                    break;
                case "date":
                case "time":
                    type = Schema.Type.DATETIME;
                    break;
                case "timestamp":
                    type = Schema.Type.LONG;
                    break;
                case "boolean":
                    type = Schema.Type.BOOLEAN;
                    break;
                default:
                    type = Schema.Type.STRING;
                }
            } else {
                type = Schema.Type.STRING;
            }
            // Every entry is nullable, which matches convertToRecord leaving a field unset when
            // its value is missing or cannot be parsed. The same entry builder is reused for each
            // field.
            schemaBuilder.withEntry(entryBuilder.withName(field.getName()).withType(type).withNullable(true).build());
        }

        return schemaBuilder.build();
    }

    /**
     * Sets schema for parser to cast fetched values
     * 
     * @param schema
     */
    public void setRecordSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * Returns schema
     * 
     * @return
     */
    public Schema getSchema() {
        return this.schema;
    }

    /**
     * Converts map to Record
     * 
     * @param task map of values to be converted
     * @param laxSchema cast all values to string
     * @return
     * @throws IOException
     */
    public Record convertToRecord(Map<String, Object> task, boolean laxSchema) throws IOException {
        // A null map yields a null Record rather than an empty one.
        if (task == null) {
            return null;
        }
        // Fields are driven by the stored schema, not by the map's keys. Map keys absent from the
        // schema are ignored, and schema entries absent from the map stay unset.
        Record.Builder recordBuilder = recordBuilderFactory.newRecordBuilder(schema);
        for (Schema.Entry fieldEntry : schema.getEntries()) {
            String columnName = fieldEntry.getName();
            Object fieldValue = task.get(columnName);
            Type type = fieldEntry.getType();
            if (fieldValue != null) {
                // Lax mode writes the value's toString whatever the entry type is.
                if (laxSchema) {
                    recordBuilder.withString(columnName, fieldValue.toString());
                } else {
                    try {
                        if (Type.INT == type) {
                            recordBuilder.withInt(columnName, Integer.parseInt(fieldValue.toString()));
                        } else if (Type.DATETIME == type) {
                            // The value is read as a count of days since the epoch and scaled to
                            // milliseconds. For example, "2" gives 2 * 86,400,000 = 172,800,000
                            // ms.
                            recordBuilder.withDateTime(columnName,
                                    new Date(Long.parseLong(fieldValue.toString()) * 24 * 60 * 60 * 1000));
                        } else if (Type.LONG == type) {
                            recordBuilder.withLong(columnName, Long.parseLong(fieldValue.toString()));
                        } else if (Type.DOUBLE == type) {
                            recordBuilder.withDouble(columnName, Double.parseDouble(fieldValue.toString()));
                        } else if (Type.BOOLEAN == type) {
                            // parseBoolean never throws; any text other than "true", in any letter
                            // case, gives false.
                            recordBuilder.withBoolean(columnName, Boolean.parseBoolean(fieldValue.toString()));
                        } else {
                            recordBuilder.withString(columnName, fieldValue.toString());
                        }
                    } catch (NumberFormatException e) {
                        // A value that fails to parse only logs a warning. That field is left
                        // unset and the remaining fields are still converted.
                        log.warn("Value of \"" + fieldValue + "\" for field \"" + columnName + "\" cannot be casted.", e);
                        fieldValue = null;
                    }
                }
            }
        }

        return recordBuilder.build();
    }

    /**
     * Returns a list of assigned individuals for campaign and tasks
     * 
     * @param datastore
     * @param campaignName
     * @param taskstate
     * @return
     * @throws Exception
     */
    protected List<String> fetchParticipants(@Configuration("datastore") final DSDataStore datastore, String campaignName,
            String taskstate) throws Exception {
        // A fresh client is built for every call, so the datastore checks of getTDSClient apply
        // here too.
        TDSClient tdsClient = getTDSClient(datastore);
        // The state label chosen by the user is turned into the state name that the client
        // expects.
        String taskStateName = TdsUtils.getCampaignStateNameByLabel(tdsClient, campaignName, taskstate);
        List<String> participants = tdsClient.getParticipants(campaignName, taskStateName);
        // A null list is treated as an unknown campaign and reported as an IOException. An empty
        // list is returned as is.
        if (participants == null) {
            throw new IOException("Campaign '" + campaignName + "' was not found.");
        }

        return participants;
    }
}
