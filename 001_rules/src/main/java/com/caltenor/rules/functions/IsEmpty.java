/*
 * True when the first argument's string form is empty, as for "".
 */
package com.caltenor.rules.functions;

public class IsEmpty {
    public static boolean isEmpty(Object[] args) {
        Object arg = args[0];
        return arg.toString().isEmpty();
    }
}
