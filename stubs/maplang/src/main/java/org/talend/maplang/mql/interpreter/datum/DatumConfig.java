/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.datum;

public interface DatumConfig {

    DatumAdapter getDatumAdapter();

    MqlDatumBuilder getMqlDatumBuilder();
}
