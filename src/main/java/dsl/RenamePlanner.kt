/*
 * Plans the rename of a DS function across a map of source texts and writes nothing. planRename
 * first asks validateName for a refusal reason. That check covers the name's form, syntax words,
 * an existing declaration under the same owner, and then, file by file, any call whose binding the
 * rename would change. Only when no reason is found are usage and declaration ranges replaced in
 * each source, from the back.
 */
package dsl

import kotlin.ranges.IntRange

/**
 * Переименование функции: план правок по файлам, без записи на диск.
 */
object RenamePlanner {

    /**
     * Returns Refused with the first reason found, or else Edits holding the rewritten text for
     * each changed source key and the number of call sites; declarations are rewritten but not
     * counted.
     */
    fun planRename(
        decl: FunctionDecl,
        newName: String,
        sources: Map<String, String>,
        functions: FunctionTable,
    ): DsResult {
        validateName(decl, newName, sources, functions)?.let { return DsResult.Refused(it) }
        // Comes after validation, so an unchanged but malformed name is still refused, while an
        // unchanged valid name gives no edits and zero calls.
        if (newName == decl.name) return DsResult.Edits(emptyMap(), 0)

        var calls = 0
        val edits = sources.mapNotNull { (target, source) ->
            val usages = SymbolLocator.findUsageRanges(source, decl, functions)
            calls += usages.size
            val ranges = usages + SymbolLocator.findFunctionRanges(source, decl)
            // A source with no usage or declaration range yields null and is left out of the edits
            // map.
            if (ranges.isEmpty()) null else target to replaceRanges(source, ranges, newName)
        }.toMap()

        return DsResult.Edits(edits, calls)
    }

    /**
     * Причина отказа или null: новое имя не идентификатор, совпадает со словом или
     * командой синтаксиса, уже объявлено, либо вызовы в каком-то файле сменили бы смысл.
     */
    private fun validateName(
        decl: FunctionDecl,
        newName: String,
        sources: Map<String, String>,
        functions: FunctionTable,
    ): String? {
        val asWritten = decl.owner?.let { "$it.$newName" } ?: newName
        return when {
            !newName.matches(IdentifierPattern.getPattern()) ->
                "'$newName' isn't a name: use letters, digits and _, not starting with a digit"
            // Placed before the word and existence checks because the declaration itself would
            // make lookup report the name as taken.
            newName == decl.name -> null
            newName in CompletionNames.getCompletionWords() ->
                "'$newName' is a command or word of the syntax"
            functions.lookup(decl.owner, newName).isNotEmpty() ->
                "$asWritten already exists"
            else -> findConflictInScope(decl, newName, sources, functions)
        }
    }

    private fun findConflictInScope(
        decl: FunctionDecl,
        newName: String,
        sources: Map<String, String>,
        functions: FunctionTable,
    ): String? {
        for ((target, source) in sources) {
            val scope = SymbolLocator.scopeOf(source)
            // For a global function, in a file whose scope already declares newName, an
            // unqualified call (no '.' just before it) would bind to the scope's own function
            // first, as lookupWithGlobal does.
            if (isCallThroughOwner(decl, newName, source, scope, functions)) {
                return "in '$target' the call would mean $scope.$newName"
            }
            // For an owned function, inside its owner's file an existing global newName called
            // without binding would then resolve to owner.newName.
            if (isGlobalShadowed(decl, newName, source, scope, functions)) {
                return "in '$target' a call of the global $newName would mean ${decl.owner}.$newName"
            }
        }
        return null
    }

    private fun isCallThroughOwner(
        decl: FunctionDecl,
        newName: String,
        source: String,
        scope: String?,
        functions: FunctionTable,
    ): Boolean =
        decl.owner == null && scope != null && functions.lookup(scope, newName).isNotEmpty() &&
            SymbolLocator.findUsageRanges(source, decl, functions)
                .any { source.getOrNull(it.first - 1) != '.' }

    private fun isGlobalShadowed(
        decl: FunctionDecl,
        newName: String,
        source: String,
        scope: String?,
        functions: FunctionTable,
    ): Boolean =
        decl.owner != null && scope == decl.owner &&
            functions.lookup(null, newName).isNotEmpty() &&
            // Вызов глобала [newName] в этом файле стал бы вызовом owner.newName.
            SymbolLocator.hasUnboundCall(source, newName, decl, functions)

    private fun replaceRanges(source: String, ranges: List<IntRange>, replacement: String): String {
        val result = StringBuilder(source)
        // Replacing from the largest start down keeps earlier offsets valid; with ranges 2..4 and
        // 10..12 and a six-letter name, doing 2..4 first would shift the second range by three.
        for (range in ranges.sortedWith(DescendingRangeOrder())) {
            // IntRange is inclusive, so the exclusive end is last + 1.
            result.replace(range.first, range.last + 1, replacement)
        }
        return result.toString()
    }

    private class DescendingRangeOrder : Comparator<IntRange> {
        override fun compare(a: IntRange, b: IntRange): Int = b.first.compareTo(a.first)
    }
}
