// Stand-in for the Hyper API's Nullability of a column.
package com.vallalor.hyperapi;

public enum Nullability {
    NULLABLE,
    NOT_NULLABLE
}
