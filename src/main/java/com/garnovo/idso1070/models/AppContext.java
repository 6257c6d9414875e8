/*
 * Static holder for the one shared scope; getScope returns null until setScope runs.
 */
package com.garnovo.idso1070.models;

public class AppContext {
    private static IDSO1070 scope;

    public static IDSO1070 getScope() {
        return scope;
    }

    public static void setScope(IDSO1070 scope) {
        AppContext.scope = scope;
    }
}
