package dsl;

import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.JvmName;

/**
 * Reserved word sets of the DSL and of the script language.
 */
public final class Keywords {
    public static final Keywords INSTANCE = new Keywords();

    /**
     * Alternative names mapped to the names they stand for. The keys count as
     * keywords in {@link #getKeywords()} and {@link #getScriptKeywords()}.
     */
    public static final Map<String, String> aliases = MapsKt.mapOf(TuplesKt.to("onComplete", "onFlowComplete"), TuplesKt.to("onError", "onFlowError"));
    /**
     * Built on first use, after class initialization, so aliases and INSTANCE are already set when
     * the builders run.
     */
    private static final Lazy<Set<String>> coreSet$delegate = LazyKt.lazy(Keywords::buildCoreSet$lambda$0);
    private static final Lazy<Set<String>> scriptSet$delegate = LazyKt.lazy(Keywords::buildScriptSet$lambda$1);
    private static final Lazy<Set<String>> literalSet$delegate = LazyKt.lazy(Keywords::buildLiteralSet$lambda$2);

    private Keywords() {
    }

    @JvmName(name = "getAliases")
    public final Map<String, String> getAliases() {
        return aliases;
    }

    @JvmName(name = "getCoreKeywords")
    public final Set<String> getCoreKeywords() {
        return RegistryTables.getReservedWords();
    }

    /** "if", the core set and the alias names. */
    @JvmName(name = "getKeywords")
    public final Set<String> getKeywords() {
        return (Set)coreSet$delegate.getValue();
    }

    /** The script language's reserved words: the core set, the alias names and its own. */
    @JvmName(name = "getScriptKeywords")
    public final Set<String> getScriptKeywords() {
        return (Set)scriptSet$delegate.getValue();
    }

    /** The script keywords plus "true", "false", "item" and the condition keywords. */
    @JvmName(name = "getLiterals")
    public final Set<String> getLiterals() {
        return (Set)literalSet$delegate.getValue();
    }

    private static final Set buildCoreSet$lambda$0() {
        // Set union drops duplicates, so a word found in both sources appears once. The result
        // keeps insertion order.
        Set withCore = SetsKt.plus(SetsKt.setOf("if"), (Iterable)INSTANCE.getCoreKeywords());
        return SetsKt.plus(withCore, (Iterable)aliases.keySet());
    }

    private static final Set buildScriptSet$lambda$1() {
        // Same base as getKeywords (core words and alias names), plus val, else, fun and scope.
        Set withCore = SetsKt.plus(SetsKt.setOf(new String[]{"val", "if", "else"}), (Iterable)INSTANCE.getCoreKeywords());
        Set withAliases = SetsKt.plus(withCore, (Iterable)aliases.keySet());
        return SetsKt.plus(withAliases, (Iterable)SetsKt.setOf(new String[]{"fun", "scope"}));
    }

    private static final Set buildLiteralSet$lambda$2() {
        // Reads the script set, building it first if needed, so a change to the script words also
        // changes this set.
        return SetsKt.plus(SetsKt.plus(INSTANCE.getScriptKeywords(), (Iterable)SetsKt.setOf(new String[]{"true", "false", "item"})), (Iterable)ConditionParser.getConditionKeywords());
    }
}
