/*
 * Runs the file steps. Each handler picks the app through resolveStore, asks a FileOperations
 * built on the context's file store to read, check or change the file, and returns a result line
 * through ResultFactory. The app is chosen before context.fileStore is read, so a missing app is
 * reported ahead of a missing host store. The read and exists handlers write their answer into the
 * variable named by into.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException

// Command handlers for the file commands.

object FileCommands {
/**
 * Resolve an app to read a file from, in order:
 * `appId` in the step, then the app of `launchApp` earlier in the flow, then `appId` in the project.
 */
private fun resolveStore(command: FileRequest, context: ExecutionContext): FileOperations {
    // Order: the step's appId, then the app launched earlier in the flow, then the project's
    // appId; with none of them the step fails.
    val app = command.appId
        ?: context.launchedAppId
        ?: context.defaultAppId
        ?: throw E2eExecutionException("A file command needs an app: add appId to it or launchApp to the flow")
    // Each command builds its own FileOperations, so every lookup lists the folder afresh.
    return FileOperations(context.fileStore, app)
}

/** Handler for `readFile`: app file into variable, and a result line telling what was read and where to. */
fun readCommand(command: ReadFileCommand, context: ExecutionContext): DispatchResult {
    // The returned name is the one the result line reports as read.
    val (name, content) = resolveStore(command.request, context).readFile(command.request)
    // Stores the text content, replacing any earlier value of the same variable.
    context.variables[command.into] = content

    // The size is counted in UTF-8 bytes, not characters, so "héllo" reports 6 bytes.
    return ResultFactory.buildResultList(
        context,
        command,
        "read $name (${content.encodeToByteArray().size} bytes) into ${command.into}"
    )
}

/** Handler for `fileExists`: stores true or false in the variable. */
fun existsCommand(command: FileExistsCommand, context: ExecutionContext): DispatchResult {
    // A missing file is not an error here: the answer is simply false.
    val exists = resolveStore(command.request, context).exists(command.request)
    // Stored as the text "true" or "false".
    context.variables[command.into] = exists.toString()

    return ResultFactory.buildResultList(
        context,
        command,
        "file ${command.request.describeTarget()} exists: $exists"
    )
}

/** Handler for `createFile` / `writeFile` / `appendToFile` / `clearFile` / `deleteFile`. */
fun writeCommand(command: ChangeFileCommand, context: ExecutionContext): DispatchResult {
    // perform writes the summary line itself, so this handler adds no wording of its own.
    val summary = resolveStore(command.request, context).perform(command.request, command.operation, command.text)

    return ResultFactory.buildResultList(context, command, summary)
}
}
