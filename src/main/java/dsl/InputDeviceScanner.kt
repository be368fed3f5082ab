package dsl

// Scans a shell script for `input ... <device>` commands and collects their
// device operands. Tokenizing is quote-aware: inside ' or " quotes,
// delimiters and whitespace are literal.
object InputDeviceScanner {

    // `input` source kinds; these are skipped, not taken as the device.
    private val inputDeviceKinds = setOf(
        "touchscreen", "touchpad", "touchnavigation", "keyboard", "mouse",
        "dpad", "gamepad", "joystick", "trackball", "stylus", "rotaryencoder",
    )

    // The device operand of each `input ... <device>` command in `script`, in
    // order, quote-aware and split on `;`/`|`/`&`. A command is eligible when
    // its first token is `input` (bare or with a path) and a later token is not
    // a flag, the value after `-d`, or a source kind. Returns `[]` for a
    // `script` with no such command.
    fun extractInputDevices(script: String): List<String> =
        tokenize(script)
            .mapNotNull { cmd -> findDeviceArg(cmd) }

    // One shell command's tokens -> the device operand, or null if not an
    // `input ... <device>` command.
    private fun findDeviceArg(cmd: List<String>): String? {
        if (cmd.firstOrNull()?.substringAfterLast('/') != "input") return null  // not `input`
        var i = 1
        while (i < cmd.size) {
            val tok = cmd[i]
            when {
                // For example, `input -d 2 keyboard foo` returns foo. A trailing `-d` moves i past
                // the end, and the loop ends with null.
                tok == "-d" -> i += 2                  // skip `-d` and its value
                tok.startsWith("-") -> i++             // other flag
                tok in inputDeviceKinds -> i++         // dev-kind, no operand
                else -> return tok                     // the device operand
            }
        }
        return null
    }

    // Split a script into quote-aware shell commands. Splits on `;` `|` `&`
    // (outside quotes), whitespace-splits words outside quotes, and treats
    // `'`…`'` / `"`…`"` as opaque runs (delimiters + whitespace literal
    // inside).
    private fun tokenize(script: String): List<List<String>> {
        val tokenizer = Tokenizer()
        for (c in script) {
            tokenizer.feed(c)
        }
        // Flushes the last command, since a script need not end with a delimiter. An unclosed
        // quote runs to the end.
        tokenizer.endCommand()
        return tokenizer.out
    }

    private class Tokenizer {
        val out: MutableList<List<String>> = ArrayList()
        private var words: MutableList<String> = ArrayList()
        private val buf = StringBuilder()
        private var quoteChar: Char? = null

        fun feed(c: Char) {
            val q = quoteChar
            when {
                // Inside quotes, only the same quote character closes the run. The other quote
                // character is literal.
                q != null -> if (c == q) quoteChar = null else buf.append(c)
                // an opening quote leaves a NUL marker so an empty quoted word is still kept
                c == '\'' || c == '"' -> { quoteChar = c; buf.append('\u0000') }
                // `&&` or `||` leave an empty command between the two characters, and endCommand
                // drops it because words is empty.
                c == ';' || c == '|' || c == '&' -> endCommand()
                c.isWhitespace() -> flushWord()
                else -> buf.append(c)
            }
        }

        fun endCommand() {
            flushWord()
            if (words.isNotEmpty()) out.add(words)
            // This is a fresh list rather than clear(), because out now holds the old one.
            words = ArrayList()
        }

        private fun flushWord() {
            // Repeated whitespace leaves buf empty, so no empty words are added.
            if (buf.isEmpty()) return
            words.add(buf.toString().replace("\u0000", "")); buf.clear()
        }
    }
}
