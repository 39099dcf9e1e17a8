/*
 * Lists a Box folder as records, depth first. init uses the injected connection or builds one,
 * finds the starting folder by ID or by path, pushes its children as the first pending level and
 * builds the schema. Each next call then takes one item from the top level, pushes a sub-folder's
 * children when recursive, and returns that item's record. init must run before next, because next
 * relies on the transient state that init sets.
 */
package org.talend.components.box.list;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.talend.components.box.service.BoxService;
import org.talend.components.box.service.I18n;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Emits one record per item of the folder (id, name, type "file"/"folder", path relative to the folder, size,
 * modifiedAt); with recursive, a sub-folder's items follow it.
 */
public abstract class AbstractBoxList implements Serializable {

    private static final String[] FIELDS = { "name", "size", "modified_at" };

    private final BoxListConfiguration configuration;

    private final I18n i18n;

    private final RecordBuilderFactory factory;

    private final BoxService service;

    @Connection
    private transient BoxAPIConnection connection;

    /**
     * Folders still being listed; the top is the deepest one, so its items come out before the
     * remaining items of its parent.
     */
    private transient Deque<Level> pending;

    private transient Schema schema;

    protected AbstractBoxList(final BoxListConfiguration configuration, final I18n i18n, final RecordBuilderFactory factory,
            final BoxService service) {
        this.configuration = configuration;
        this.i18n = i18n;
        this.factory = factory;
        this.service = service;
    }

    @PostConstruct
    public void init() {
        if (connection == null) {
            connection = service.getConnection(configuration.getDatastore());
        }
        // In ID mode the folder is not looked up here; in path mode a missing folder throws
        // instead of being created.
        final BoxFolder folder = configuration.isEnableModeGetById() ? new BoxFolder(connection, configuration.getItemId())
                : service.getFolderOrThrow(connection, configuration.getRemotePath(), false);
        pending = new ArrayDeque<>();
        // The starting level has an empty path, so the paths of its items are their bare names.
        pending.push(new Level("", folder.getChildren(FIELDS).iterator()));
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        for (final String name : new String[] { "id", "name", "type", "path" }) {
            builder.withEntry(factory.newEntryBuilder().withName(name).withType(Schema.Type.STRING).withNullable(false).build());
        }
        builder.withEntry(factory.newEntryBuilder().withName("size").withType(Schema.Type.LONG).withNullable(true).build());
        builder.withEntry(factory.newEntryBuilder().withName("modifiedAt").withType(Schema.Type.DATETIME).withNullable(true).build());
        schema = builder.build();
    }

    @Producer
    public Record next() {
        while (!pending.isEmpty()) {
            final Level level = pending.peek();
            // An exhausted level is dropped and the loop resumes the parent's iterator.
            if (!level.items.hasNext()) {
                pending.pop();
                continue;
            }
            final BoxItem.Info info = level.items.next();
            // For example, item "b.txt" under level path "docs/2" gets "docs/2/b.txt".
            final String path = level.path.isEmpty() ? info.getName() : level.path + "/" + info.getName();
            final boolean folder = info instanceof BoxFolder.Info;
            // The sub-folder's level is pushed before the sub-folder's own record is returned, so
            // the next call starts with its children.
            if (folder && configuration.isRecursive()) {
                pending.push(new Level(path, ((BoxFolder.Info) info).getResource().getChildren(FIELDS).iterator()));
            }
            final Record.Builder record = factory.newRecordBuilder(schema).withString("id", info.getID())
                    .withString("name", info.getName()).withString("type", folder ? "folder" : "file").withString("path", path)
                    .withLong("size", info.getSize());
            // Left unset when Box gives no modification time, so the nullable entry stays null.
            if (info.getModifiedAt() != null) {
                record.withDateTime("modifiedAt", info.getModifiedAt());
            }
            return record.build();
        }
        return null;
    }

    private static final class Level {

        private final String path;

        private final Iterator<BoxItem.Info> items;

        private Level(final String path, final Iterator<BoxItem.Info> items) {
            this.path = path;
            this.items = items;
        }
    }
}
