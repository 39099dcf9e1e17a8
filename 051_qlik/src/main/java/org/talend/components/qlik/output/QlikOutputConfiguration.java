/*
 * Holds the Qlik output component's settings. The datastore selects the connection, outputAction
 * chooses CREATE, OVERWRITE or DELETE, and the other options are shown or hidden by the ActiveIf
 * conditions on those choices. Each action keeps its file name, its id flag and its id in separate
 * fields, so switching actions in the form does not overwrite values entered for another action.
 * The hand-written accessors at the end choose the field that belongs to the current outputAction.
 * outputAction must be set before any of those accessors is called.
 */
package org.talend.components.qlik.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.qlik.datastore.QlikDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates accessors for every field unless a method with the same name is written by
 * hand. The specifyId and fileId fields therefore get no plain accessors and are reached only
 * through the action-dependent methods below, while fileNameCreate and the other fields keep their
 * plain ones.
 */
@Data
@GridLayouts({
        @GridLayout({
                @GridLayout.Row("datastore"),
                @GridLayout.Row("outputAction"),
                @GridLayout.Row("fileUploadMode"),
                @GridLayout.Row("localFile"),
                @GridLayout.Row("directoryPath"),
                @GridLayout.Row("specifyId"),
                @GridLayout.Row("specifyIdDelete"),
                @GridLayout.Row("fileId"),
                @GridLayout.Row("fileIdDelete"),
                @GridLayout.Row("fileNameCreate"),
                @GridLayout.Row("fileNameOverwrite"),
                @GridLayout.Row("fileNameDelete"),
                @GridLayout.Row("spaceId"),
                @GridLayout.Row("knowledgeBaseId"),
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row("datastore"),
                @GridLayout.Row("indexKnowledgeBaseFile"),
                @GridLayout.Row("indexationNumberOfRetries"),
                @GridLayout.Row("indexationDelayBetweenRetriesInSeconds") }) })
@Documentation("Qlik output configuration.")
public class QlikOutputConfiguration implements Serializable {

    @Option
    @Documentation("Qlik cloud connection configuration.")
    private QlikDatastore datastore;

    @Option
    @DefaultValue("CREATE")
    @Documentation("Output action.")
    private OutputAction outputAction = OutputAction.CREATE;

    // DELETE hides this option, so upload mode matters only when a file is being sent.
    @Option
    @DefaultValue("SINGLE_FILE")
    @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" })
    @Documentation("File upload mode.")
    private FileUploadMode fileUploadMode = FileUploadMode.SINGLE_FILE;

    // Only one of the three name fields is active for a given action, and getFileName returns that
    // one. In MULTI_FILE mode no name field is shown for CREATE or OVERWRITE.
    @Option
    @Required
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "CREATE"),
            @ActiveIf(target = "fileUploadMode", value = "SINGLE_FILE") })
    @Documentation("Name of the file to create.")
    private String fileNameCreate;

    @Option
    @Required
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "OVERWRITE"),
            @ActiveIf(target = "fileUploadMode", value = "SINGLE_FILE") })
    @Documentation("Name of the file to overwrite.")
    private String fileNameOverwrite;

    // For DELETE, either this name or fileIdDelete is shown, depending on specifyIdDelete. The two
    // are never active together.
    @Option
    @Required
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "DELETE"),
            @ActiveIf(target = "specifyIdDelete", value = "false") })
    @Documentation("Name of the file to delete.")
    private String fileNameDelete;

    @Option
    @Required
    @Path(value = Path.Type.FILE)
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" }),
            @ActiveIf(target = "fileUploadMode", value = "SINGLE_FILE") })
    @Documentation("Local file path to upload.")
    private String localFile;

    @Option
    @Required
    @Path(value = Path.Type.DIRECTORY)
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" }),
            @ActiveIf(target = "fileUploadMode", value = "MULTI_FILE") })
    @Documentation("Local directory path to upload.")
    private String directoryPath;

    // The suggestion action receives the configured datastore, so the list of choices depends on
    // the selected connection.
    @Option
    @Suggestable(value = "SPACE", parameters = { "datastore" })
    @Documentation("Target space id.")
    private String spaceId;

    // Offered only for a single-file overwrite. Outside that case the field keeps its last value
    // but is hidden.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "OVERWRITE"),
            @ActiveIf(target = "fileUploadMode", value = "SINGLE_FILE") })
    @Documentation("Specify file id for overwrite.")
    private boolean specifyId;

    @Option
    @ActiveIf(target = "outputAction", value = "DELETE")
    @Documentation("Specify file id for delete.")
    private boolean specifyIdDelete;

    // This condition does not test fileUploadMode. The field still appears only in SINGLE_FILE
    // mode, because specifyId itself is shown only there.
    @Option
    @Required
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "OVERWRITE"),
            @ActiveIf(target = "specifyId", value = "true") })
    @Documentation("File id for re-upload or delete.")
    private String fileId;

    @Option
    @Required
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = "DELETE"),
            @ActiveIf(target = "specifyIdDelete", value = "true") })
    @Documentation("File id for re-upload or delete.")
    private String fileIdDelete;

    @Option
    @Suggestable(value = "KNOWLEDGE_BASE", parameters = { "datastore" })
    @Documentation("Target knowledge base id.")
    private String knowledgeBaseId;

    @Option
    @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" })
    @Documentation("True to index added/updated file in knowledge base.")
    private boolean indexKnowledgeBaseFile = true;

    // The retry count and the delay apply only when indexing is enabled, and both default to 10.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" }),
            @ActiveIf(target = "indexKnowledgeBaseFile", value = "true") })
    @Documentation("The number of retries when a previous indexation is still running.")
    private int indexationNumberOfRetries = 10;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = {
            @ActiveIf(target = "outputAction", value = { "CREATE", "OVERWRITE" }),
            @ActiveIf(target = "indexKnowledgeBaseFile", value = "true") })
    @Documentation("The delay in seconds between two tries when a previous indexation is still running.")
    private int indexationDelayBetweenRetriesInSeconds = 10;

    // The accessors below read or write the field that belongs to the current output action.

    public String getFileName() {
        // Returns the name field that matches the current action. For example, with OVERWRITE it
        // returns fileNameOverwrite even when fileNameCreate holds a value. The switch expression
        // covers all three constants, and a null outputAction throws NullPointerException.
        return switch (outputAction) {
            case CREATE -> fileNameCreate;
            case OVERWRITE -> fileNameOverwrite;
            case DELETE -> fileNameDelete;
        };
    }

    public void setFileName(String fileName) {
        // Writes only the current action's field. If you call setFileName("a.csv") under CREATE
        // and then switch to DELETE, getFileName returns fileNameDelete, not "a.csv".
        switch (outputAction) {
            case CREATE -> fileNameCreate = fileName;
            case OVERWRITE -> fileNameOverwrite = fileName;
            case DELETE -> fileNameDelete = fileName;
        }
    }

    public boolean isSpecifyId() {
        return switch (outputAction) {
            // CREATE has no existing file to target, so it never reports an id.
            case CREATE -> false;
            case OVERWRITE -> specifyId;
            case DELETE -> specifyIdDelete;
        };
    }

    public void setSpecifyId(boolean specifyId) {
        // This switch statement has no CREATE case. Under CREATE the call changes nothing.
        switch (outputAction) {
            case OVERWRITE -> this.specifyId = specifyId;
            case DELETE -> specifyIdDelete = specifyId;
        }
    }

    public void setFileId(String fileId) {
        // As in setSpecifyId, a call under CREATE stores nothing.
        switch (outputAction) {
            case OVERWRITE -> this.fileId = fileId;
            case DELETE -> fileIdDelete = fileId;
        }
    }

    public String getFileId() {
        return switch (outputAction) {
            // CREATE always yields null, whatever the fileId field holds, so callers must handle a
            // null id.
            case CREATE -> null;
            case OVERWRITE -> fileId;
            case DELETE -> fileIdDelete;
        };
    }
}
