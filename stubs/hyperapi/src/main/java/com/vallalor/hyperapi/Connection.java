// Stand-in for the Hyper API's Connection: opens (or creates) one database file through a running process, runs
// queries of the form SELECT * | "col", ... FROM ["schema".]"table"; every change is written to the file at once.
package com.vallalor.hyperapi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Connection implements AutoCloseable {

    private final Endpoint endpoint;

    private final Path file;

    private final Database database;

    private boolean open = true;

    public Connection(final Endpoint endpoint, final String databasePath, final CreateMode createMode) {
        if (endpoint == null || !endpoint.process().isOpen()) {
            throw new HyperException("The Hyper process of the endpoint is not running");
        }
        this.endpoint = endpoint;
        this.file = Paths.get(databasePath).toAbsolutePath();
        if (Files.exists(file)) {
            database = Database.read(file);
        } else if (createMode == CreateMode.CREATE_IF_NOT_EXISTS) {
            database = new Database();
            database.write(file);
        } else {
            throw new HyperException("The database " + file + " does not exist");
        }
    }

    public Catalog getCatalog() {
        return new Catalog(this);
    }

    public Result executeQuery(final String query) {
        return Query.parse(query).run(database());
    }

    public boolean isOpen() {
        return open && endpoint.process().isOpen();
    }

    @Override
    public void close() {
        open = false;
    }

    Database database() {
        if (!isOpen()) {
            throw new HyperException("The connection to " + file + " is closed");
        }
        return database;
    }

    void save() {
        database.write(file);
    }
}
