// Stand-in for the Hyper API's Endpoint: how a connection reaches its (in-process) engine.
package com.vallalor.hyperapi;

public final class Endpoint {

    private final HyperProcess process;

    Endpoint(final HyperProcess process) {
        this.process = process;
    }

    HyperProcess process() {
        return process;
    }

    @Override
    public String toString() {
        return "inproc://hyper/" + Integer.toHexString(System.identityHashCode(process));
    }
}
