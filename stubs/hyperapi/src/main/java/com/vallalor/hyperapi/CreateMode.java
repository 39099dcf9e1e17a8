// Stand-in for the Hyper API's CreateMode: whether a connection creates its database file.
package com.vallalor.hyperapi;

/**
 * The Hyper API also offers CREATE and CREATE_AND_REPLACE; this stub has only these two.
 */
public enum CreateMode {
    NONE,
    CREATE_IF_NOT_EXISTS
}
