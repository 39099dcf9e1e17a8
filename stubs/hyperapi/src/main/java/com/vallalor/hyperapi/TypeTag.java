// Stand-in for the Hyper API's TypeTag: the SQL types the stand-in engine stores.
package com.vallalor.hyperapi;

public enum TypeTag {
    BOOL,
    BIG_INT,
    SMALL_INT,
    INT,
    NUMERIC,
    DOUBLE,
    OID,
    BYTES,
    TEXT,
    VARCHAR,
    CHAR,
    JSON,
    DATE,
    INTERVAL,
    TIME,
    TIMESTAMP,
    TIMESTAMP_TZ,
    GEOGRAPHY
}
