/*
 * Builds LaunchAppCommand and PermissionsCommand from a ValueSpec's lookup and raw value.
 * Environment names and argument keys are checked with require, so bad input throws
 * IllegalArgumentException. Permission actions are mapped through Permission.fromValue after
 * reserved keys are dropped.
 */
package dsl

private val identifierPattern = Regex("[A-Za-z_][A-Za-z0-9_]*")
/**
 * toPermissionMap skips these keys, so appId, optional and retryOnFail set beside permissions are
 * not read as permissions.
 */
private val reservedKeys: HashSet<String> = setOf(
    CommandProperties.appId,
    CommandProperties.optional,
    CommandProperties.retryOnFail
)
    .mapTo(HashSet()) { it.key }

fun parseLaunch(spec: ValueSpec): LaunchAppCommand {
    val l = spec.lookup
    // The appId property wins; otherwise the raw value, if not blank, with quotes stripped; it may
    // still be null.
    val appId = l.read(CommandProperties.appId)
        ?: spec.rawValue.nonBlankOrNull()?.stripQuotes()
    val permissions = l.read<Map<String, String>>(CommandProperties.permissions)
        ?.let(::toPermissionMap)
        .orEmpty()
    val arguments = l.read<Map<String, String>>(CommandProperties.arguments)
        .orEmpty()
        .validateArguments()

    // clearState is true only for the text "true" in any case. stopApp is true unless the text is
    // "false", so a missing value gives true.
    return LaunchAppCommand(
        commandId = spec.name,
        source = spec.kind,
        appId = appId,
        androidAppId = l.read(CommandProperties.androidAppId),
        iosAppId = l.read(CommandProperties.iosAppId),
        clearState = l.readText(CommandProperties.clearState).equals("true", ignoreCase = true),
        keepFiles = l.read<String>(CommandProperties.keepFiles)
            ?.let { JsonListParser.parse(it) }
            .orEmpty(),
        permissions = permissions,
        arguments = arguments,
        stopApp = !l.readText(CommandProperties.stopApp).equals("false", ignoreCase = true),
        flags = l.read(CommandProperties.flags).orEmpty(),
        environment = l.read<Map<String, String>>(CommandProperties.environment).orEmpty().validateEnvironment()
    )
}

fun parsePermissions(spec: ValueSpec): PermissionsCommand {
    // Every text value in the lookup is read as a permission entry; if none is left after the
    // reserved keys are dropped, require fails.
    val permissions = spec.lookup.textValues().let(::toPermissionMap)
    require(permissions.isNotEmpty()) { "permissions command requires at least one permission action" }

    return PermissionsCommand(
        commandId = spec.name,
        source = spec.kind,
        appId = spec.lookup.read(CommandProperties.appId),
        permissions = permissions
    )
}

fun Map<String, String>.validateEnvironment(): Map<String, String> {
    // For example "API_KEY" passes, while "1X" or "A-B" throw.
    keys.forEach { name ->
        require(name.matches(identifierPattern)) {
            "launchApp environment: invalid name '$name' (letters, digits and _, not starting with a digit)"
        }
    }
    return this
}

fun Map<String, String>.validateArguments(): Map<String, String> {
    // For example "verbose" passes, while "-v" or a blank key throw.
    keys.forEach { key ->
        require(key.isNotBlank() && !key.startsWith("-")) {
            "launchApp arguments: invalid key '$key' (give the plain name, without '-')"
        }
    }
    return this
}

fun toPermissionMap(values: Map<String, String>): Map<String, Permission> {
    // An action that Permission.fromValue doesn't know throws, naming both the action and the
    // permission.
    return values
        .filterKeys { it !in reservedKeys }
        .mapValues { (permission, action) ->
            Permission.fromValue(action)
                ?: throw IllegalArgumentException(
                    "Unsupported permission action '$action' for '$permission'"
                )
        }
}
