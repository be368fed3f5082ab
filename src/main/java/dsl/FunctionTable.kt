package dsl

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Index over a project's DS functions by (owner + name), the pair used for lookup,
 * e.g. through `Scope.NAME`. A repeated declaration key is rejected.
 */
class FunctionTable(val functions: List<FunctionDecl>) {

    private val functionsByOwnerAndName: Map<Pair<String?, String>, List<FunctionDecl>> =
        functions.groupBy { it.owner to it.name }
        // Две декларации с одним ключом — отказ с указанием места первой.
        .also {
            // Each declaration is put under its key, and put returns any earlier one, so a repeat
            // throws on its second occurrence and names the first one's place. This runs for every
            // table built, including the result of mergeWith.
            functions.fold(mutableMapOf<String, FunctionDecl>()) { byKey, decl ->
                byKey.put(decl.key, decl)?.let { prior ->
                    val where = if (prior.scope.isEmpty()) "line ${prior.line}" else "${prior.scope} line ${prior.line}"
                    val reason = "${decl.description} is already declared in $where"
                    throw DsFunctionException("${decl.scope} line ${decl.line}: $reason", decl.line, null, reason)
                }
                byKey
            }
        }

    /** Каждый известный scope, где есть через-точка декларация. */
    val names: Set<String> = functions.mapNotNull { it.owner }.toSet()

    /** Декларации с именем [name] в [owner]-пространстве (пусто → вызов не разрешить). */
    fun lookup(owner: String?, name: String): List<FunctionDecl> =
        functionsByOwnerAndName[owner to name].orEmpty()

    /** Сначала свой scope, если нет — глобальный. */
    fun lookupWithGlobal(owner: String?, name: String): List<FunctionDecl> =
        (owner?.let { lookup(it, name) }).orEmpty().ifEmpty { lookup(null, name) }

    /**
     * Новый индекс: [decls] — свежие декларации файла [scope]. Прежние декларации
     * этого файла и все декларации с теми же ключами отбрасываются, остальные
     * сохраняются как есть.
     */
    fun mergeWith(decls: List<FunctionDecl>, scope: String?): FunctionTable {
        val keys = decls.mapTo(mutableSetOf()) { it.key }
        // Old declarations of this file are dropped even if they are no longer declared. Any other
        // file's declaration whose key a fresh one reuses is dropped too. Fresh declarations go
        // first.
        val kept = functions.filter { it.scope != scope && it.key !in keys }
        return FunctionTable(decls + kept)
    }

    /** Нет ни одной декларации. */
    fun isEmpty(): Boolean = functions.isEmpty()

    companion object { val empty = FunctionTable(emptyList()) }
}
