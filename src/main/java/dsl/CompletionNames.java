/*
 * Builds two word sets for completion from the DsCatalog and the keyword literals, on first use.
 * Each set is cached behind a Kotlin lazy, so later calls reuse it. The wider set adds selector
 * member names and documented names to the command names; the narrower one keeps only command
 * names and literals.
 */
package dsl;

import ge.devtool.app.e2e.engine.ds.DsCatalog;
import ge.devtool.app.e2e.engine.ds.DsCommandDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Lazily built word sets for completion.
 */
public final class CompletionNames {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls build the set only once.
     */
    private static final Lazy completionWords = LazyKt.lazy(CompletionNames::buildCompletionWords);

    private static final Lazy commandNameWords = LazyKt.lazy(CompletionNames::buildCommandNames);

    public static final Set<String> getCompletionWords() {
        return (Set) completionWords.getValue();
    }

    public static final Set<String> getCommandNames() {
        return (Set) commandNameWords.getValue();
    }

    private static final Set buildCompletionWords() {
        Iterable commands = (Iterable) DsCatalog.INSTANCE.getCommands();
        // A LinkedHashSet drops duplicate command names while keeping catalog order.
        Collection names = (Set) (new LinkedHashSet());
        for (Object item : commands) {
            DsCommandDoc doc = (DsCommandDoc) item;
            names.add(doc.getName());
        }
        Set set = (Set) names;
        Iterable members = (Iterable) DsCatalog.INSTANCE.getSelectorSpecs();
        Collection memberNames = (Collection) (new ArrayList(CollectionsKt.collectionSizeOrDefault(members, 10)));
        for (Object item : members) {
            ApiMember member = (ApiMember) item;
            memberNames.add(member.getName());
        }
        // Each plus returns a new ordered set, so a name found in several sources appears once.
        // The order is commands, then members, then documented names, then literals.
        return SetsKt.plus(SetsKt.plus(SetsKt.plus(set, (Iterable) ((List) memberNames)), (Iterable) DsCatalog.INSTANCE.getDocsByName().keySet()), (Iterable) Keywords.INSTANCE.getLiterals());
    }

    private static final Set buildCommandNames() {
        Iterable commands = (Iterable) DsCatalog.INSTANCE.getCommands();
        Collection names = (Set) (new LinkedHashSet());
        for (Object item : commands) {
            DsCommandDoc doc = (DsCommandDoc) item;
            names.add(doc.getName());
        }
        return SetsKt.plus((Set) names, (Iterable) Keywords.INSTANCE.getLiterals());
    }
}
