// Stand-in for the Hyper API's HyperProcess. The engine runs inside this JVM; starting it checks that the given
// folder holds the engine's executable file (hyperd, hyperd.exe on Windows), as the real start does.
package com.vallalor.hyperapi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class HyperProcess implements AutoCloseable {

    private final Endpoint endpoint;

    private volatile boolean open = true;

    /**
     * Unlike the Hyper API, this starts no hyperd process and ignores telemetry, userAgent and
     * parameters.
     */
    public HyperProcess(final Path hyperPath, final Telemetry telemetry, final String userAgent,
            final Map<String, String> parameters) {
        final Path executable = hyperPath == null ? null
                : hyperPath.resolve(System.getProperty("os.name", "").startsWith("Windows") ? "hyperd.exe" : "hyperd");
        if (executable == null || !Files.isRegularFile(executable)) {
            throw new HyperException("The Hyper executable was not found in " + hyperPath);
        }
        this.endpoint = new Endpoint(this);
    }

    public Endpoint getEndpoint() {
        if (!open) {
            throw new HyperException("The Hyper process is shut down");
        }
        return endpoint;
    }

    public boolean isOpen() {
        return open;
    }

    public void shutdown() {
        open = false;
    }

    public void shutdown(final int timeoutMs) {
        shutdown();
    }

    @Override
    public void close() {
        shutdown();
    }
}
