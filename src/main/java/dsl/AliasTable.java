/*
 * Exposes the alias map read from Keywords once, at class initialisation.
 */
package dsl;

import java.util.Map;

public final class AliasTable {

    private static final Map<String, String> aliases = Keywords.INSTANCE.getAliases();

    public static final Map getAliases() {
        return aliases;
    }
}
