package dsl;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Keys that carry an app id.
 */
public final class AppIdKeys {

    /**
     * Keys are compared as written; this one is spelled iosAppId, with lower-case ios.
     */
    private static final Set<String> keys = SetsKt.setOf("appId", "androidAppId", "iosAppId");

    public static final Set getKeys() {
        return keys;
    }
}
