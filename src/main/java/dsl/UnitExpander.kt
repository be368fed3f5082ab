package dsl

import ge.devtool.app.e2e.engine.ds.DsFunctionException

class UnitExpander(
    private val library: FunctionTable,
    private val unitName: String?,
) {
    /**
     * Replaces each call of a declared function with the function's body, recursively,
     * and leaves the rest of the text as it is. Returns the text unchanged when
     * nothing applies.
     */
    fun expand(text: String): String {
        // With no functions declared and neither "fun" nor "scope" anywhere in the text, nothing
        // could be expanded or rejected.
        if (library.isEmpty() && !text.contains("fun") && !text.contains("scope")) return text
        if (DsDialectDetector.looksLikeFunctionDecl(text)) throw DsFunctionException(
            (unitName?.let { "'$it'" } ?: "This unit") +
                " declares functions: they run where another unit calls them"
        )
        val beh = ErrorThrower { describeLocation(it) }
        return expandText(text, sourceFile = null, expanding = emptyList(), beh)
    }

    /** The range of each call that fails to resolve or expand, with its error message. */
    fun findErrors(text: String, file: String?): List<Pair<IntRange, String>> {
        // Lexer errors go into a list that is never read, so only call errors are reported here.
        val tokens = Lexer(text, errors = ArrayList()).tokenize()
        val beh = ErrorThrower(verbose = true, ::lineText)
        val errors = mutableListOf<Pair<IntRange, String>>()
        var pos = 0
        while (pos < tokens.size) {
            if (!isCallStart(tokens, pos)) {
                pos++
                continue
            }
            try {
                val call = tryCall(text, tokens, pos, file, checkRefs = false, beh)
                if (call != null) {
                    // The rendered text is discarded; the call is rendered only to surface errors
                    // from the body and from nested calls.
                    renderCall(call, expanding = emptyList(), beh)
                    pos = call.nextIndex
                } else pos++
            } catch (e: DsFunctionException) {
                // The error range covers only the callee name, not the whole call.
                errors += (tokens[pos].start until tokens[pos].end) to
                    (if (e.recoverable) e.detailMessage else e.message.orEmpty())
                pos++
            }
        }
        return errors
    }

    /** Like [expand], without its early return and its declaration check; errors name bare lines. */
    fun expandSource(text: String, sourceFile: String?): String {
        val beh = ErrorThrower { lineLabel(it) }
        return expandText(text, sourceFile, expanding = emptyList(), beh)
    }

    private fun expandText(text: String, sourceFile: String?, expanding: List<FunctionDecl>, beh: ErrorThrower): String {
        val tokens = Lexer(text).tokenize()
        val out = StringBuilder()
        var pos = 0
        var textPos = 0
        while (pos < tokens.size) {
            val call = if (isCallStart(tokens, pos))
                // The fun/scope keyword check runs only at the top level; text expanded from a
                // function body skips it.
                tryCall(text, tokens, pos, sourceFile, expanding.isEmpty(), beh) else null
            if (call == null) {
                pos++
                continue
            }
            out.append(text, textPos, call.start).append(renderCall(call, expanding, beh))
            textPos = call.end
            pos = call.nextIndex
        }
        // A call always ends past offset 0, so textPos stays 0 only when nothing was replaced, and
        // the original string comes back unchanged.
        if (textPos == 0) return text
        out.append(text, textPos, text.length)
        return out.toString()
    }

    /** An identifier at the start of a statement. */
    private fun isCallStart(tokens: List<DsToken>, pos: Int): Boolean = tokens[pos].kind == TokenType.IDENT &&
            (pos == 0 || tokens[pos - 1].kind == TokenType.NEWLINE || tokens[pos - 1].kind == TokenType.LBRACE)

    /**
     * Resolves a call to one overload. Arguments are matched
     * by name, so a call must pass a named value for every
     * parameter without a default.
     *
     * @param checkRefs also rejects a `fun` declaration or a `scope(…)` where a call would start.
     */
    private fun tryCall(
        text: String, tokens: List<DsToken>, start: Int, sourceFile: String?,
        checkRefs: Boolean, beh: ErrorThrower,
    ): CallSite? {
        val callee = tokens[start]
        if (checkRefs) checkKeyword(callee, tokens[start + 1], beh)
        val (candidates, openIndex) = lookupCandidates(tokens, start, sourceFile, beh) ?: return null
        val functionName = candidates.first().name
        val closeIndex = findClosingParen(tokens, openIndex, beh)
        // A call is a statement of its own.
        val afterCall = tokens[closeIndex + 1]
        if (afterCall.kind == TokenType.LBRACE) {
            // A closing `}` may follow, because a call can be the last statement in a block.
            fail(beh, afterCall, functionName + "(…) takes no { } block")
        }
        if (afterCall.kind != TokenType.NEWLINE && afterCall.kind != TokenType.EOF &&
            afterCall.kind != TokenType.RBRACE
        ) {
            fail(beh, afterCall, functionName + "(…) is a statement of its own; it takes no modifiers")
        }

        // Newlines inside the parentheses are dropped, so arguments may span lines.
        val arguments = parseArguments(
            tokens.subList(openIndex + 1, closeIndex).filter { it.kind != TokenType.NEWLINE },
            functionName, beh,
        )
        val function = pickOverload(candidates, arguments.keys, beh, callee)
        val argumentTokens = bindArguments(arguments, function, beh, callee)
        val argValues = argumentTokens.mapValues { DsArg.fromToken(it.value, text) }
        // nextIndex points just past the `)`, so scanning resumes after the call.
        return CallSite(function, argValues, callee.line, tokens[closeIndex].line, callee.start, tokens[closeIndex].end, closeIndex + 1)
    }

    /** Rejects a `fun` declaration or a `scope(…)` header where a call would start. */
    private fun checkKeyword(callee: DsToken, afterName: DsToken, beh: ErrorThrower) {
        if (callee.text == "fun" && afterName.kind == TokenType.IDENT) {
            fail(beh, callee, "fun declarations go in a unit of their own, with no steps")
        }
        if (callee.text == "scope" && afterName.kind == TokenType.LPAREN) {
            fail(beh, callee, "scope(…) goes first in a unit of fun declarations")
        }
    }

    /**
     * The overloads a call could target, and the index of its `(`, or null
     * when the statement calls no known function. A qualified call
     * (`Scope.name(…)`) to an unknown function fails here.
     */
    private fun lookupCandidates(
        tokens: List<DsToken>, start: Int, sourceFile: String?, beh: ErrorThrower,
    ): Pair<List<FunctionDecl>, Int>? {
        val callee = tokens[start]
        val afterName = tokens[start + 1]
        if (callee.text in library.names && afterName.kind == TokenType.DOT) {
            val member = tokens[start + 2]
            val isQualified = member.kind == TokenType.IDENT && tokens[start + 3].kind == TokenType.LPAREN
            if (!isQualified) {
                fail(beh, callee, "call ${callee.text}.<function>(…) with parentheses")
            }
            val candidates = library.lookup(callee.text, member.text)
            if (candidates.isEmpty()) fail(beh, member, "unknown function ${callee.text}.${member.text}")
            // For `Scope.name(`, the `(` sits three tokens after the scope name.
            return candidates to (start + 3)
        }
        if (afterName.kind != TokenType.LPAREN) return null
        val candidates = library.lookupWithGlobal(sourceFile, callee.text)
        // An unknown unqualified name is left as plain text, whereas an unknown qualified name
        // fails above.
        if (candidates.isEmpty()) return null
        return candidates to (start + 1)
    }

    /** Picks the overload that the call's named arguments select. */
    private fun pickOverload(
        candidates: List<FunctionDecl>, callArgs: Set<String>, beh: ErrorThrower, callee: DsToken,
    ): FunctionDecl {
        // A single candidate skips overload resolution; a mismatch is then reported by
        // bindArguments.
        candidates.singleOrNull()?.let { return it }
        val name = candidates.first().name
        return when (val match = OverloadResolver.match(candidates, callArgs)) {
            is FunctionMatch.Found -> match.function
            is FunctionMatch.Ambiguous -> fail(
                beh, callee, OverloadResolver.moreArgsMessage(name, callArgs, match.matching),
            )
            FunctionMatch.NoMatch -> fail(beh, callee, OverloadResolver.takesMessage(name, candidates))
        }
    }

    private fun findClosingParen(tokens: List<DsToken>, openIndex: Int, beh: ErrorThrower): Int {
        var depth = 0
        // Parens and brackets share one depth counter. For example, `f(a = [1, 2])` goes 1, 2, 1,
        // 0 and stops at the final `)`.
        for (i in openIndex until tokens.size) when (tokens[i].kind) {
            TokenType.LPAREN, TokenType.LBRACKET -> depth++
            TokenType.RPAREN, TokenType.RBRACKET -> if (--depth == 0) return i
            TokenType.EOF -> break
            else -> {}
        }
        fail(beh, tokens[openIndex], "'(' is not closed")
    }

    private fun parseArguments(
        tokens: List<DsToken>, functionName: String, beh: ErrorThrower,
    ): Map<String, StepPair> {
        val arguments = LinkedHashMap<String, StepPair>()
        for (arg in splitArguments(tokens)) {
            val name = arg.first()
            if (arg.size < 3 || name.kind != TokenType.IDENT || arg[1].kind != TokenType.ASSIGN) {
                fail(beh, name, "arguments of $functionName are named: name = value")
            }
            val value = DsValueChecks.parseArgument(arg.drop(2))
                ?: fail(beh, arg[3], "argument ${name.text}: one value only (a literal, an @param or a variable)")
            // put returns the earlier value when a name repeats, which marks a duplicate argument.
            if (arguments.put(name.text, StepPair(name, value)) != null) {
                fail(beh, name, "argument ${name.text} is given twice")
            }
        }
        return arguments
    }

    /**
     * Checks the named arguments against the resolved overload and returns
     * the one-token-per-argument map.
     */
    private fun bindArguments(
        arguments: Map<String, StepPair>,
        function: FunctionDecl, beh: ErrorThrower, callee: DsToken,
    ): Map<String, DsToken> {
        for ((argName, arg) in arguments) {
            val param = function.params.firstOrNull { it.name == argName }
                ?: fail(beh, arg.first, "${function.name} has no parameter $argName; it takes ${describeParams(function)}")
            DsValueChecks.validateLiteral(arg.second, param.type)
                ?.let { fail(beh, arg.second, "argument $argName: $it") }
        }
        // Only the first missing required parameter is reported.
        function.params.firstOrNull { it.default == null && it.name !in arguments }
            ?.let { fail(beh, callee, "${function.name} needs ${it.name} (${it.type.label})") }
        return arguments.mapValues { it.value.second }
    }

    /** Arguments are separated by commas that are not inside nested parens/brackets. */
    private fun splitArguments(tokens: List<DsToken>): List<MutableList<DsToken>> {
        // Splitting starts with one empty argument. Empty pieces are dropped, so `()` yields no
        // arguments and a trailing comma adds none.
        val args = mutableListOf(mutableListOf<DsToken>())
        var depth = 0
        for (token in tokens) {
            when (token.kind) {
                TokenType.LPAREN, TokenType.LBRACKET -> depth++
                TokenType.RPAREN, TokenType.RBRACKET -> depth--
                else -> {}
            }
            // Only commas at depth 0 split. For example, `a = [1, 2], b = 3` gives two arguments.
            if (token.kind == TokenType.COMMA && depth == 0) args.add(mutableListOf())
            else args.last().add(token)
        }
        return args.filter { it.isNotEmpty() }
    }

    /**
     * The call's expanded body, framed by single-line markers that carry the call's
     * lines and the function name. A call back into a function being expanded fails.
     */
    private fun renderCall(call: CallSite, expanding: List<FunctionDecl>, beh: ErrorThrower): String {
        val function = call.function
        // Every function on the current expansion path is in expanding. For example, with
        // expanding [A, B] and a call to A, the error names "A → B → A".
        if (function in expanding) {
            val chain = (expanding.dropWhile { it != function } + function)
                .joinToString(" → ", transform = ::functionName)
            beh.fail(call.line, "${function.name} calls itself ($chain)")
        }
        // Parameters the call leaves out take their default, parsed from its source text.
        val argValues = function.params.associate { param ->
            param.name to (call.args[param.name]
                ?: parseValue(param.default ?: ""))
        }
        // Errors inside the body name the function's file and line, not the caller's.
        val errors = ErrorThrower { locationOf(function, it) }
        // Parameters are substituted into the body first, and only then are nested calls expanded.
        // Unqualified calls in the body look in the function's own scope first, not the caller's.
        val body = expandText(
            TemplateExpander(argValues, errors.lineLabel).expand(function.body),
            function.owner, expanding + function, errors,
        )
        return "//\u2063call ${call.line} ${call.endLine} ${function.name}\n$body\n//\u2063end\n"
    }

    private fun parseValue(raw: String): DsArg {
        // Newline and EOF tokens are dropped. When the rest does not parse as one value, the first
        // token stands for it.
        val token = Lexer(raw).tokenize()
            .filter { it.kind != TokenType.NEWLINE && it.kind != TokenType.EOF }
            .let { DsValueChecks.parseArgument(it) ?: it.first() }
        return DsArg(token.kind, token.text, raw)
    }

    private fun describeParams(function: FunctionDecl): String =
        function.params.joinToString(transform = ::argName)
            .ifEmpty { "no arguments" }

    /** Where the error (that aborted a unit's expansion) sits: unit name plus unit line. */
    private fun describeLocation(line: Int): String = "line $line" + (unitName?.let { " of '$it'" } ?: "")

    private fun lineText(line: Int): String = "line $line"

    /** Lines count from the start of the fun file. */
    private fun locationOf(function: FunctionDecl, bodyLine: Int): String =
        "${function.fileName} line ${function.startLine + bodyLine - 1}"

    private fun lineLabel(bodyLine: Int): String = "line $bodyLine"

    private fun functionName(function: FunctionDecl) = function.name

    private fun argName(param: FunctionParam) = param.name

    private fun fail(beh: ErrorThrower, token: DsToken, message: String): Nothing =
        beh.fail(token.line, message)
}
