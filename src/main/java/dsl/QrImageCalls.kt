/*
 * Handles qrImageFrom(...) in flow expressions. buildQrImageArgs validates a single call and maps
 * its arguments to CommandProperties keys. rewriteQrImages replaces each qrImageFrom given as a
 * cameraPose() image source with a "${...}" string built by the caller's wrap. It then rejects any
 * qrImageFrom left anywhere in the result.
 */
package dsl

object QrImageCalls {
    fun isQrImageCall(call: CallExpr.Call): Boolean = call.receiver == null && call.name == "qrImageFrom"

    fun buildQrImageArgs(call: CallExpr.Call, text: String): Map<String, String> {
        val usage = "qrImageFrom takes a text and an optional size: qrImageFrom(\"https://example.com\", size = 40%)"
        // Only one positional argument is accepted, and it is read as the text.
        if (call.args.size > 1) fail(call.line, usage)
        val unknown = call.namedArgs.firstOrNull { it.first != "text" && it.first != "size" }
        if (unknown != null) fail(call.line, "qrImageFrom has no option '${unknown.first}'. $usage")
        // A positional text takes precedence over a named text; with neither, the call fails with
        // the usage message.
        val textArg = call.args.singleOrNull()
            ?: call.namedArgs.firstOrNull { it.first == "text" }?.second
            ?: fail(call.line, usage)
        // Identifiers are accepted as the text as well as string literals.
        if (textArg !is CallExpr.StringLiteral && textArg !is CallExpr.Identifier) {
            fail(call.line, "qrImageFrom takes its text in quotes. $usage")
        }
        val sizeArg = call.namedArgs.firstOrNull { it.first == "size" }?.second
        if (sizeArg != null && sizeArg !is CallExpr.Percent) {
            fail(call.line, "qrImageFrom size is a percent of the image, e.g. size = 40%")
        }
        // The size entry is left out when no size is given. into gets the text parameter, not the
        // QR text.
        return listOfNotNull(
            CommandProperties.text.key to valueText(textArg),
            sizeArg?.let { CommandProperties.size.key to valueText(it) },
            CommandProperties.into.key to text,
        ).toMap()
    }

    fun rewriteQrImages(expr: CallExpr, wrap: (CallExpr.Call) -> String): CallExpr {
        // Non-call expressions are returned unchanged and skip the leftover check.
        if (expr !is CallExpr.Call) return expr
        val rewritten = rewriteCall(expr, wrap)
        // A qrImageFrom that is still present after rewriting sits outside an image-source
        // position.
        findQrImageCall(rewritten)?.let {
            fail(it.line, "qrImageFrom goes in cameraPose().imageSource(…) or a val: val qr = qrImageFrom(\"…\")")
        }
        return rewritten
    }

    // Within a cameraPose() chain, a qrImageFrom(...) given as image source becomes a "${...}" reference built by wrap.
    private fun rewriteCall(call: CallExpr.Call, wrap: (CallExpr.Call) -> String): CallExpr.Call {
        // Receivers are rewritten first, so each link of a chain is handled from the innermost
        // call outward.
        val receiver = (call.receiver as? CallExpr.Call)?.let { rewriteCall(it, wrap) } ?: call.receiver
        // A call whose chain head from FlowLowering.splitChain isn't cameraPose is copied with
        // only its receiver rewritten.
        if (FlowLowering.splitChain(call).first.name != "cameraPose") return call.copy(receiver = receiver)

        fun wrapImageSource(expr: CallExpr): CallExpr =
            if (expr is CallExpr.Call && isQrImageCall(expr)) CallExpr.StringLiteral("\${${wrap(expr)}}", expr.line)
            else expr

        // Positional arguments are wrapped only on an imageSource link that has a receiver. A
        // named imageSource argument is wrapped on any link.
        val args = if (call.name == "imageSource" && call.receiver != null) {
            call.args.map(::wrapImageSource)
        } else {
            call.args
        }
        val namedArgs = call.namedArgs.map { (key, value) ->
            key to (if (key == "imageSource") wrapImageSource(value) else value)
        }
        return call.copy(args = args, namedArgs = namedArgs, receiver = receiver)
    }

    /**
     * Depth-first search for the first qrImageFrom: receiver, then positional args, then named
     * args, and the left operand before the right. Other expression kinds give null.
     */
    private fun findQrImageCall(expr: CallExpr): CallExpr.Call? = when (expr) {
        is CallExpr.Call ->
            if (isQrImageCall(expr)) expr
            else (listOfNotNull(expr.receiver) + expr.args + expr.namedArgs.map { it.second }).firstNotNullOfOrNull(::findQrImageCall)
        is CallExpr.Operation -> findQrImageCall(expr.left) ?: findQrImageCall(expr.right)
        is CallExpr.Unary -> findQrImageCall(expr.operand)
        is CallExpr.ListStep -> expr.items.firstNotNullOfOrNull(::findQrImageCall)
        else -> null
    }
}
