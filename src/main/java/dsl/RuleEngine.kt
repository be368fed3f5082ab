package dsl

import ge.devtool.app.e2e.engine.ds.DsCatalog

/** Rewrites call trees so date-step args become quoted DS strings */
class RuleEngine(private val textFormatter: (CallExpr.Call) -> String) {
    /** Walk the statement tree */
    fun normalize(node: CallExpr): CallExpr {
        if (node !is CallExpr.Call) return node
        // A statement whose head is a date step is left whole, so none of its arguments are
        // quoted.
        if (DateOptions.isDateStep(FlowLowering.splitChain(node).first)) return node
        // Only a receiverless assertThat is walked as a tree, so only the value readers inside it
        // get their targets quoted.
        if (node.receiver == null && node.name in assertNames) return rewriteTree(node)
        return rewriteCall(node)
    }

    /** Descend into operators and math; stop at date steps */
    fun rewriteTree(node: CallExpr): CallExpr = when (node) {
        is CallExpr.Call -> when {
            // Date steps inside an assertion stay as calls and are not descended into.
            DateOptions.isDateStep(node) -> node
            node.receiver == null && node.name in valueReaders -> rewriteCall(node)
            else -> node.copy(args = node.args.map(::rewriteTree), receiver = node.receiver?.let(::rewriteTree))
        }
        is CallExpr.Operation -> node.copy(left = rewriteTree(node.left), right = rewriteTree(node.right))
        is CallExpr.Unary -> node.copy(operand = rewriteTree(node.operand))
        else -> node
    }

    /** Date steps become `"${...}"`; everything else recurses */
    private fun quoteArg(node: CallExpr): CallExpr = when {
        // The new literal keeps the date step's position.
        node is CallExpr.Call && DateOptions.isDateStep(node) ->
            CallExpr.StringLiteral("\${" + textFormatter(node) + "}", node.line)
        // Nested calls recurse, so a date step deep inside a selector's arguments is still quoted.
        node is CallExpr.Call -> rewriteCall(node)
        else -> node
    }

    /** Quote the target argument of selector-shaped calls */
    private fun rewriteCall(node: CallExpr.Call): CallExpr.Call {
        val quotePrimary = isSelectorCall(node)
        // The primary name lets a named form of the target argument be quoted like positional
        // argument 0.
        val primary = ArgumentResolver.namesFor(node.name).firstOrNull()
        return node.copy(
            receiver = node.receiver?.let(::quoteArg),
            args = node.args.mapIndexed { i, arg -> if (i == 0 && quotePrimary) quoteArg(arg) else arg },
            namedArgs = node.namedArgs.map { (key, value) ->
                key to if (key in plainArgNames || (quotePrimary && key == primary)) quoteArg(value) else value
            },
        )
    }

    /** True when this call names a page element rather than a value */
    private fun isSelectorCall(node: CallExpr.Call): Boolean = when {
        // This must come before the mutatingMethods check because "visible" is a value reader, so
        // x.visible would otherwise count as a selector.
        node.receiver != null && node.name == "visible" -> false
        node.name in mutatingMethods -> true
        node.name in propertyNames -> false
        // An unknown name gives a null kind, which is not a locator kind, so the decision falls
        // through to the catalog.
        node.receiver == null && RegistryTables.handlers[node.name]?.kind in locatorKinds -> true
        else -> DsCatalog.commands.any { it.name == node.name }
    }

    private companion object {
        val assertNames = setOf("assertThat")
        /** Verbs whose calls are rewritten as a whole inside assertions */
        val valueReaders = setOf("visible", "notVisible", "textOf", "numberOf", "read", "file")
        val locatorKinds = setOf(SelectorRole.SELECTOR, SelectorRole.TARGET)
        /**
         * This includes every value reader, so those count as selector calls except for the
         * receiver visible case.
         */
        val mutatingMethods = valueReaders + setOf(
            "type", "log", "shell", "openLink", "setClipboard", "write", "append",
            "screenshot", "addContact", "deleteContacts", "drag",
        )
        val propertyNames = setOf("index", "enabled", "clickable", "point", "any")
        /** Named args whose value always goes through quoteArg */
        val plainArgNames = setOf("into", "to", "from", "crop", "content", "equals", "contains")
    }
}
