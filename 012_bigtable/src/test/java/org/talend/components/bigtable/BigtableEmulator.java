/*
 * Starts the emulator, publishes its address through a system property and creates tables with
 * column families through the admin client. start must run first, since createTable and the
 * components need the port it returns.
 */
package org.talend.components.bigtable;

import com.google.cloud.bigtable.admin.v2.BigtableTableAdminClient;
import com.google.cloud.bigtable.admin.v2.BigtableTableAdminSettings;
import com.google.cloud.bigtable.admin.v2.models.CreateTableRequest;
import com.google.cloud.bigtable.emulator.v2.Emulator;

import org.talend.components.bigtable.service.BigtableService;

/**
 * Test helper: starts the Bigtable emulator bundled in the emulator artifact, points the components at it (the
 * BIGTABLE_EMULATOR_HOST system property) and makes tables. By hand: main [port] [table:family,family ...].
 */
public final class BigtableEmulator {

    /**
     * Shared by createTable and the tests' connection options, so both address the same emulator
     * tables.
     */
    public static final String PROJECT = "p";

    public static final String INSTANCE = "i";

    private BigtableEmulator() {
    }

    public static Emulator start(final int port) throws Exception {
        final Emulator emulator = Emulator.createBundled();
        // Port 0 calls the no-argument start, which lets the emulator choose its port; getPort
        // reads back the port in use either way.
        if (port == 0) {
            emulator.start();
        } else {
            emulator.start(port);
        }
        System.setProperty(BigtableService.EMULATOR_HOST, "localhost:" + emulator.getPort());
        return emulator;
    }

    public static void createTable(final int port, final String table, final String... families) throws Exception {
        try (BigtableTableAdminClient admin = BigtableTableAdminClient.create(
                BigtableTableAdminSettings.newBuilderForEmulator(port).setProjectId(PROJECT).setInstanceId(INSTANCE).build())) {
            final CreateTableRequest request = CreateTableRequest.of(table);
            for (final String family : families) {
                request.addFamily(family);
            }
            admin.createTable(request);
        }
    }

    public static void main(final String[] args) throws Exception {
        final Emulator emulator = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        for (int i = 1; i < args.length; i++) {
            // An argument like users:cf1,cf2 gives table users with families cf1 and cf2; one
            // without a colon makes a table with no families.
            final String[] table = args[i].split(":");
            createTable(emulator.getPort(), table[0], table.length > 1 ? table[1].split(",") : new String[0]);
        }
        System.out.println("BIGTABLE_EMULATOR_HOST=localhost:" + emulator.getPort() + " (project " + PROJECT + ", instance "
                + INSTANCE + ")");
        // Joining the current thread never returns, which keeps the emulator up until the process
        // is stopped.
        Thread.currentThread().join();
    }
}
