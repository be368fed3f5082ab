/*
 * Holds the single translation option, literal-translation, in a set shared through INSTANCE; its
 * getter is exposed to Java as a.
 */
package dsl;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.JvmName;

public final class TranslationOptions {

    public static final TranslationOptions INSTANCE = new TranslationOptions();

    private TranslationOptions() {
    }

    private static final Set<String> options = SetsKt.setOf("literal-translation");

    @JvmName(
            name = "a"
    )
    public final Set<String> getOptions() {
        return options;
    }
}
