/*
 * Parses the specs of the file commands (read, exists, file changes and pushFile) into command
 * objects, and rejects bad input with IllegalArgumentException. Read, exists and change share
 * parseFileTarget, which picks a path or a regex, checks it and resolves the folder. Read and
 * exists also need an into variable to store their result in. A change also checks its action
 * against the target and the text. pushFile doesn't use parseFileTarget: it checks its own content
 * or path pair.
 */
package dsl

/** Parse the file target (a path or a regex, plus folder and app id) shared by the file commands. */
private fun parseFileTarget(spec: ValueSpec): FileRequest {
    val l = spec.lookup
    val path = l.readText(CommandProperties.path)?.nonBlankOrNull()
    // When both a path and a regex are given, the path wins and the regex is dropped.
    val regex = l.readText(CommandProperties.regex)?.nonBlankOrNull()?.takeIf { path == null }
    if (path == null && regex == null) {
        throw IllegalArgumentException("a file command needs a file name or a regex, e.g. file(\"log.txt\")")
    }
    if (path != null) checkRelativePath(path)
    // A regex containing ${ isn't compiled at parse time; only regexes without it are checked
    // here.
    if (regex != null && !regex.contains("\${")) compileRegex(regex)
    // An unknown folder name fails with the list of labels; with no folder property,
    // FileFolder.FILES is used.
    val folder = l.readText(CommandProperties.folder)?.nonBlankOrNull()?.let { folderName ->
        FileFolder.find(folderName) ?: throw IllegalArgumentException(
            "unknown folder '$folderName'; use ${FileFolder.entries.joinToString { it.label }}")
    } ?: FileFolder.FILES
    return FileRequest(path, regex, folder, l.readText(CommandProperties.appId)?.nonBlankOrNull())
}

/** A fixed path must be safe to resolve under a folder, so `..` can't escape. */
fun checkRelativePath(path: String) {
    if (!FileStore.isSafeRelative(path)) {
        throw IllegalArgumentException("'$path' isn't a path inside the app's folder: use a relative path, without . or .. parts")
    }
}

/** Compile a regex, surfacing a clean error instead of the raw PatternSyntaxException. */
fun compileRegex(text: String): Regex = try {
    Regex(text)
} catch (t: Throwable) {
    throw IllegalArgumentException("'$text' isn't a valid regex: ${t.message}")
}

private fun requireVariable(spec: ValueSpec, what: String): String =
    spec.lookup.readText(CommandProperties.into)?.nonBlankOrNull()
        ?: throw IllegalArgumentException("$what needs a variable to store its result in")

fun parseRead(spec: ValueSpec): ReadFileCommand =
    ReadFileCommand(spec.name, spec.kind, parseFileTarget(spec), requireVariable(spec, "read"))

fun parseExists(spec: ValueSpec): FileExistsCommand =
    FileExistsCommand(spec.name, spec.kind, parseFileTarget(spec), requireVariable(spec, "file(…).exists()"))

fun parseFileChange(spec: ValueSpec): ChangeFileCommand {
    val verb = spec.lookup.readText(CommandProperties.change).orEmpty()
    val action = FileAction.find(verb) ?: throw IllegalArgumentException(
        "unknown file change '$verb'; use ${FileAction.entries.joinToString { it.label }}")
    val target = parseFileTarget(spec)
    // CREATE with only a regex is refused, since a regex can't name a file that doesn't exist yet.
    if (action == FileAction.CREATE && target.path == null) {
        throw IllegalArgumentException("createIfNotExists needs a file name: a regex can't name a new file")
    }
    val data = spec.lookup.readText(CommandProperties.text)
    // Text must match the action's takesText flag both ways: missing text for a text action fails,
    // and so does any text for an action without text.
    if (action.takesText && data == null) {
        throw IllegalArgumentException("file(…).${action.label} needs the text, e.g. file(\"log.txt\").${action.label}(\"text\")")
    }
    if (!action.takesText && data != null) {
        throw IllegalArgumentException("file(…).${action.label} takes no text")
    }
    return ChangeFileCommand(spec.name, spec.kind, target, action, data)
}

/** pushFile takes exactly one of content or path; without a name the device's file is named after path. */
fun parsePushFile(spec: ValueSpec): PushFileCommand {
    val l = spec.lookup
    val content = l.readText(CommandProperties.content)
    val path = l.readText(CommandProperties.path)?.nonBlankOrNull()
    // This holds only when exactly one of the two is null: both given fails, and so does neither.
    // A blank path counts as absent, but blank content still counts as given.
    require((content == null) != (path == null)) { "pushFile takes content = … or path = …, exactly one of them" }
    return PushFileCommand(
        spec.name, spec.kind, l.readText(CommandProperties.name)?.nonBlankOrNull(), content, path,
        l.readText(CommandProperties.appId)?.nonBlankOrNull(),
    )
}
