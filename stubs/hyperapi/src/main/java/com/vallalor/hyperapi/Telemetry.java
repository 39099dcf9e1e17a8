// Stand-in for the Hyper API's Telemetry setting (the stand-in engine sends nothing either way).
package com.vallalor.hyperapi;

public enum Telemetry {
    SEND_USAGE_DATA_TO_TABLEAU,
    DO_NOT_SEND_USAGE_DATA_TO_TABLEAU
}
