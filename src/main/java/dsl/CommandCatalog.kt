/*
 * Builds the DSL's command reference as lists of CommandSpec2 entries (name, argument text,
 * description), taking names and descriptions from DocTables, DateOptions, ExpressionPrinter,
 * FileAction, Keywords and SpecFactory. Every property except definitions is computed when the
 * object is first accessed, so a name with no entry in its doc table makes that first access fail
 * through getValue. In commands, sortedBy { it != "date" } puts "date" first because false sorts
 * before true, and the sort is stable, so the other date keywords keep their order.
 */
package dsl

object CommandCatalog {

    /** The commands of the DSL, with their arguments and what they do. */
    val commands =
        listOf(
                CommandSpec2("visible", "element", "The element is on screen"),
                CommandSpec2("notVisible", "element", "The element is not on screen"),
                CommandSpec2(
                    "permission",
                    "permission",
                    "A permission's state, compared with == allowed / denied",
                ),
            ) +
            functionNames.map { name ->
                CommandSpec2(name, "element", DocTables.elementDocs.getValue(name))
            } +
            CommandSpec2("read", "file", "The text of a file of the app") +
            DateOptions.dateKeywords
                .sortedBy { it != "date" }
                .map { DocTables.functionDocs.getValue(it) } +
            CommandSpec2(
                "qrImageFrom",
                "text, size",
                "A QR code image of the text, made when the step runs; size is how much of the camera frame it fills (default 50%), and on a poster (imageSource(…, on = table)) it fills the poster. For cameraPose().imageSource(qrImageFrom(\"…\")) or a val",
            ) +
            CommandSpec2("file", "file", "A file of the app: .exists() in a condition")

    /** Commands that name a file; those that take an argument take text. */
    val fileCommands: List<CommandSpec2> =
        ExpressionPrinter.precedences().map { (name, arity) ->
            CommandSpec2(
                name,
                if (arity.toInt() == 0) "" else "text",
                DocTables.fileDocs.getValue(name),
            )
        }

    /** `exists`, then one operation per file action. */
    val fileOperations: List<CommandSpec2> =
        listOf(CommandSpec2("exists", "", "Whether the file is there, in val, assertThat or if")) +
            FileAction.all().map { action ->
                CommandSpec2(
                    action.value,
                    if (action.takesText) "text" else "",
                    describeOperation(action),
                )
            }

    /** A file operation, in terms of what it does to the file. */
    private fun describeOperation(action: FileAction): String =
        when (action) {
            // An expression when with no else must cover every FileAction, so a new action will
            // not compile until it gets a description here.
            FileAction.CREATE -> "Make an empty file unless it is there"
            FileAction.WRITE -> "Replace everything in the file with the text"
            FileAction.APPEND -> "Add the text as a line at the bottom"
            FileAction.CLEAR -> "Empty the file"
            FileAction.DELETE -> "Remove the file"
        }

    /**
     * Names whose argument is an element: the two visibility checks plus every function name;
     * being a set, a repeated name is kept once.
     */
    val elementNames: Set<String> = setOf("visible", "notVisible") + functionNames

    /**
     * One argument-less entry per key of Keywords.aliases, in that map's key order; every key
     * needs an entry in flowEventDocs.
     */
    val dataNames: List<CommandSpec2> =
        Keywords.aliases.keys.map { name ->
            CommandSpec2(name, "", DocTables.flowEventDocs.getValue(name))
        }

    /** Doc references of the commands whose target is a random value. */
    val definitions: List<DsDocRef> by lazy {
        // Computed once, on first read, rather than with the other properties; mapNotNull drops
        // each command whose target is not a DsRandomValue and pairs each random value's doc with
        // its command's name.
        SpecFactory.allCommands.mapNotNull { specified ->
            (specified.target as? DsRandomValue)?.let { random -> DsDocRef(random.doc, specified.name) }
        }
    }
}
