/*
 * Defines the device and app commands of the flow DSL. Each CommandSpec pairs a name, category,
 * help text, parameter specs and a call shape with a builder that turns a parsed ValueSpec into an
 * E2eCommand. The private lists deviceCommands and appCommands are joined into
 * DeviceCommands.commands, with the device entries first. Most builders read a named key from
 * spec.lookup first and fall back to the bare rawValue, then strip quotes, so the named form and
 * the bare form give the same command. setLocation goes through parseCoordinate, which also
 * accepts a comma-separated bare value and range-checks each number.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Inclusive latitude bounds for parseCoordinate. 90.0 is accepted and 90.5 is rejected. The error
 * message prints the bounds through toInt(), so it reads "from -90 to 90".
 */
private val latitudeRange = -90.0..90.0
/**
 * Inclusive longitude bounds, used for the second coordinate of setLocation. -180.0 and 180.0 both
 * pass, and 180.01 throws.
 */
private val longitudeRange = -180.0..180.0

/**
 * Holds the twelve device entries, in the order they appear in DeviceCommands.commands. Entries
 * whose DsCall has SelectorRole.VALUE name the key the bare value stands for, such as orientation,
 * name, id or path. For startRecording that key comes from subjectName instead. Other keys are
 * listed through RegistryTables.indexOptions. clock and cameraPose have no VALUE role, so every
 * argument they take is a named option. Their groups pair keys with SpecFactory.keysOf. For clock,
 * each pair is either moveTime with set, or restore with one of the other three keys. Each param's
 * default, enum and example strings are help and completion data. The builders below still apply
 * their own fallbacks, as setFontScale does with 1.0.
 */
private val deviceCommands: List<CommandSpec> = listOf(
    // Rotate the device between portrait and landscape. Bare it takes the
    // value as the orientation (setOrientation(landscape)); "setDeviceOrientation"
    // maps to the setOrientation call.
    SpecFactory.createSpec(
        name = "setDeviceOrientation",
        category = "Device",
        description = "Rotate the device",
        snippet = "setOrientation(landscape)",
        scalarHint = "Orientation",
        params = listOf(CommandProperties.orientation.toSpec(
            description = "Orientation",
            required = true,
            enum = listOf("portrait", "landscape"),
        )),
        function = ::buildSetOrientation,
        call = DsCall("setOrientation", SelectorRole.VALUE, CommandProperties.orientation),
        aliases = mapOf("setDeviceOrientation" to "setOrientation"),
    ),
    // A fraction, where 1.0 is the default size.
    SpecFactory.createSpec(
        name = "setFontScale",
        category = "Device",
        description = "Set the device font scale",
        snippet = "setFontScale(1.5)",
        scalarHint = "Scale factor",
        params = listOf(CommandProperties.scale.toSpec(
            description = "Scale factor",
            default = "1.0",
        )),
        function = ::buildSetFontScale,
        call = DsCall("setFontScale", SelectorRole.VALUE, CommandProperties.scale),
    ),
    // Put a contact into the device's own address book. Bare it takes the
    // name (addContact("Test Contact", phone = "555555555")) and the phone or
    // email the contact should show is given by name, whichever is set.
    SpecFactory.createSpec(
        name = "addContact",
        category = "Device",
        description = "Add a contact to the device's address book (Android, iOS simulator)",
        snippet = "addContact(\"Test Contact\", phone = \"555555555\")\n" +
            "addContact(\"Ann Lee\", email = \"ann@example.com\")",
        scalarHint = "Contact name",
        params = listOf(
            CommandProperties.name.toSpec(
                description = "Display name",
                required = true,
            ),
            CommandProperties.phone.toSpec(description = "Phone number"),
            CommandProperties.email.toSpec(description = "Email address"),
        ),
        function = ::parseAddContact,
        call = DsCall("addContact", SelectorRole.VALUE, CommandProperties.name,
            options = RegistryTables.indexOptions(CommandProperties.phone, CommandProperties.email)),
    ),
    // Remove every device contact carrying the name. A name the device
    // doesn't have leaves nothing to clear, which is fine.
    SpecFactory.createSpec(
        name = "deleteContacts",
        category = "Device",
        description = "Delete every device contact with a name (Android); none there is fine",
        snippet = "deleteContacts(\"Test Contact\")",
        scalarHint = "Contact name",
        params = listOf(
            CommandProperties.name.toSpec(
                description = "Display name of the contacts to delete",
                required = true,
            ),
        ),
        function = ::parseDeleteContacts,
        call = DsCall("deleteContacts", SelectorRole.VALUE, CommandProperties.name),
    ),
    // Add a device, under its id, with the details the flow gives.
    SpecFactory.createSpec(
        name = "addDevice",
        category = "Device",
        description = "Add a device under its id, with its name, model, platform, versions and push token",
        snippet = "addDevice(\"test-phone\", model = \"Pixel 7\", platform = \"android\", pushToken = \"abc123\")",
        scalarHint = "Device id",
        params = listOf(
            CommandProperties.id.toSpec(description = "Id of the device", required = true),
            CommandProperties.name.toSpec(description = "Display name"),
            CommandProperties.model.toSpec(description = "Model"),
            CommandProperties.platform.toSpec(description = "Platform"),
            CommandProperties.osVersion.toSpec(description = "OS version"),
            CommandProperties.appVersion.toSpec(description = "App version"),
            CommandProperties.pushToken.toSpec(description = "Push token"),
        ),
        function = ::parseAddDevice,
        call = DsCall("addDevice", SelectorRole.VALUE, CommandProperties.id,
            options = RegistryTables.indexOptions(CommandProperties.name, CommandProperties.model, CommandProperties.platform,
                CommandProperties.osVersion, CommandProperties.appVersion, CommandProperties.pushToken)),
    ),
    // Put an image or a video into the device's gallery.
    SpecFactory.createSpec(
        name = "addMedia",
        category = "Device",
        description = "Add an image or video to the device gallery",
        snippet = "addMedia(\"assets/image.png\")",
        scalarHint = "Path of the file: assets/… in the unit's module, or a path from the project folder",
        params = listOf(
            CommandProperties.path.toSpec(
                description = "Image or video: assets/… in the unit's module, or a path from the project folder",
                required = true,
            ),
        ),
        function = ::buildAddMedia,
        call = DsCall("addMedia", SelectorRole.VALUE, CommandProperties.path),
    ),
    // Move the device's clock, set it, or give the clock and the zone back.
    SpecFactory.createSpec(
        name = "clock",
        category = "Device",
        description = "Move or set the device clock and time zone; put back when the run ends (Android)",
        snippet = "clock(move = 30m)\n" +
            "clock(set = \"2026-12-24 09:00\", timezone = \"Europe/Berlin\")\n" +
            "clock(timezone = \"Asia/Tokyo\")\n" +
            "clock(restore = true)\n" +
            "clock().move(2h).timezone(\"Europe/Berlin\")\n" +
            "clock().set(\"2026-12-24 09:00\")\n" +
            "clock().restore()",
        params = listOf(
            CommandProperties.moveTime.toSpec(
                description = "Moves the device clock by this much; negative goes back",
            ),
            CommandProperties.set.toSpec(
                description = "Sets the device clock: \"yyyy-MM-dd HH:mm\" (with :ss, or a date " +
                    "alone) in the device's time zone, or ISO-8601 with an offset",
                example = "\"2026-12-24 09:00\"",
            ),
            CommandProperties.timezone.toSpec(
                description = "Sets the device time zone, by its IANA name (Europe/Berlin)",
                example = "\"Europe/Berlin\"",
            ),
            CommandProperties.restore.toSpec(
                description = "Puts back the real time and time zone",
                default = "false",
            ),
        ),
        groups = listOf(
            SpecFactory.keysOf(CommandProperties.moveTime, CommandProperties.set),
            SpecFactory.keysOf(CommandProperties.restore, CommandProperties.moveTime),
            SpecFactory.keysOf(CommandProperties.restore, CommandProperties.set),
            SpecFactory.keysOf(CommandProperties.restore, CommandProperties.timezone),
        ),
        function = ::parseClock,
        call = DsCall("clock", options = RegistryTables.indexOptions(
            CommandProperties.moveTime, CommandProperties.set,
            CommandProperties.timezone, CommandProperties.restore)),
    ),
    // Move or turn the device in the emulator's virtual scene, so its
    // virtual camera and the motion sensors follow. A pose stays until it is
    // changed again.
    SpecFactory.createSpec(
        name = "cameraPose",
        category = "Device",
        description = "Move and turn the emulated device in the virtual scene, so its virtual " +
            "camera and motion sensors follow, or make the camera show an image or video, or " +
            "put an image on a poster of the scene (Android emulator); it stays so until changed again",
        snippet = "cameraPose(move = args(forward = 1))\n" +
            "cameraPose(set = args(x = -2.22, y = 1.11, z = 0.93, yaw = -161, pitch = -1), jump = true)\n" +
            "cameraPose(reset = true)\n" +
            "cameraPose().turn(left = 30).move(forward = 1, right = 0.5)\n" +
            "cameraPose().tilt(up = 10)\n" +
            "cameraPose().set(z = -1).jump()\n" +
            "cameraPose().imageSource(\"assets/qr.png\")\n" +
            "cameraPose().imageSource(\"assets/qr.png\", on = table)\n" +
            "cameraPose().reset(false)\n" +
            "cameraPose().reset()",
        params = listOf(
            CommandProperties.moveParams.toSpec(
                description = "Moves the device this many metres: forward, back, left and right " +
                    "along where it faces; up and down",
                example = "args(forward = 1)",
            ),
            CommandProperties.turnParams.toSpec(
                description = "Turns the device this many degrees left or right",
                example = "args(left = 30)",
            ),
            CommandProperties.tiltParams.toSpec(
                description = "Tilts the device this many degrees up or down",
                example = "args(up = 10)",
            ),
            CommandProperties.setParams.toSpec(
                description = "Puts the device at x, y, z metres from the start (x right, y up, " +
                    "z toward the viewer, so ahead is -z), facing yaw, pitch and roll degrees; " +
                    "axes left out keep their value. Picked from completion it starts at the " +
                    "pose facing the wall poster, for scanning a code put there with " +
                    "imageSource(…, on = wall)",
                example = "args(z = -1, yaw = 30)",
            ),
            CommandProperties.reset.toSpec(
                description = "Puts the device back where it started (the middle of the scene, " +
                    "facing ahead, level) and undoes an imageSource, the scene's own posters " +
                    "included; false (reset(false)) still puts back the device, keeping the images",
            ),
            CommandProperties.imageSource.toSpec(
                description = "Makes the camera show this image (.png, .jpg) or video " +
                    "(.mp4, .webm, .mov, .mkv) in place of the virtual scene, from the " +
                    "project folder; on = table or wall puts an image on that poster of " +
                    "the scene instead, so the camera can still move around; reset() goes back to the scene",
                example = "\"assets/qr.png\"",
            ),
            CommandProperties.on.toSpec(
                description = "The poster of the virtual scene the image goes on, the scene kept: table or wall",
                enum = PosterSurface.entries.map { it.label },
            ),
            CommandProperties.jump.toSpec(
                description = "Moves there at once instead of gliding",
                default = "false",
            ),
        ),
        groups = listOf(SpecFactory.keysOf(CommandProperties.reset, CommandProperties.setParams)),
        function = ::parseCameraPose,
        call = DsCall("cameraPose", options = RegistryTables.indexOptions(
            CommandProperties.moveParams,
            CommandProperties.turnParams,
            CommandProperties.tiltParams,
            CommandProperties.setParams,
            CommandProperties.reset,
            CommandProperties.jump,
            CommandProperties.imageSource,
            CommandProperties.on,
        )),
    ),
    SpecFactory.createSpec(
        name = "clearNotifications",
        category = "Device",
        description = "Dismiss all notifications",
        snippet = "clearNotifications",
        function = ::buildClearNotifications,
        call = DsCall("clearNotifications"),
    ),
    SpecFactory.createSpec(
        name = "openNotifications",
        category = "Device",
        description = "Open the notification shade",
        snippet = "openNotifications",
        function = ::buildOpenNotifications,
        call = DsCall("openNotifications"),
    ),
    // The recording name is optional; "recordScreen" maps to startRecording.
    SpecFactory.createSpec(
        name = "startRecording",
        category = "Device",
        description = "Start recording the screen",
        snippet = "startRecording(\"recording_name\")\nstartRecording",
        scalarHint = "Recording name",
        function = ::buildStartRecording,
        call = DsCall("startRecording", SelectorRole.VALUE,
            subjectName = CommandProperties.name.key),
        aliases = mapOf("recordScreen" to "startRecording"),
    ),
    SpecFactory.createSpec(
        name = "stopRecording",
        category = "Device",
        description = "Stop the screen recording",
        snippet = "stopRecording",
        function = ::buildStopRecording,
        call = DsCall("stopRecording"),
    ),
)

/**
 * App actions, permissions, the GPS location and system properties inside the
 * app.
 */
private val appCommands: List<CommandSpec> = listOf(
    SpecFactory.createSpec(
        name = "appAction",
        category = "Device",
        description = "Run an action the app registered, e.g. reset state and open a screen; " +
            "returned values become variables (in-app SDK driver only)",
        snippet = "appAction(\"resetToHome\")",
        scalarHint = "Action name",
        params = listOf(
            CommandProperties.name.toSpec(
                description = "Name the app registered the action under",
                required = true,
            ),
            CommandProperties.timeout.toSpec(
                description = "How long the app gets to finish the action, in ms; " +
                    "past it the action is interrupted",
                default = "60000",
            ),
        ),
        otherKeys = "Every other key is passed to the action as a string argument",
        function = ::parseAppAction,
        call = DsLowered("appAction", subjectNames = listOf(CommandProperties.name.key)),
        doc = CommandDoc(
            name = "appAction",
            argumentHint = "the name the app registered the action under",
            options = listOf(
                SpecFactory.optionDoc(
                    CommandProperties.timeout,
                    "duration (500ms, 10s)",
                    "How long the app gets to finish the action",
                    default = "1m",
                ),
                // Each key after the name goes on to the action, and the
                // action sees them by name.
                SpecFactory.option(
                    "args",
                    "args(name = \"value\", …)",
                    "Values the action receives",
                ),
            ),
            example = "appAction(\"seedUser\", args = args(plan = \"pro\"))\n" +
                "appAction(\"resetCart\", timeout = 30s)",
        ),
    ),
    // Grant or deny the permissions an app asks for. Every key other than the
    // reserved ones is a permission, set to its value: `true` to grant it,
    // `false` to revoke, as in `setPermissions(camera = true, location = false)`.
    SpecFactory.createSpec(
        name = "setPermissions",
        category = "Device",
        description = "Grant or deny app permissions",
        snippet = "setPermissions(all = true)",
        params = listOf(
            CommandProperties.appId.toSpec(description = "App id (default: the flow's appId)"),
            CommandProperties.all.toSpec(
                description = "Every permission",
                enum = listOf("true", "false"),
            ),
        ),
        otherKeys = "Any other key is a permission name (camera, location, notifications, all, ...) " +
            "set to true (grant) or false (revoke)",
        function = ::parsePermissions,
        call = DsLowered("setPermissions", alsoNamed = listOf("permissions")),
        doc = CommandDoc(
            name = "setPermissions",
            argumentHint = null,
            options = listOf(
                SpecFactory.option("<permission>", "true or false",
                    "camera, location, notifications, all, …: true grants, false revokes"),
                SpecFactory.optionDoc(CommandProperties.appId,
                    "text", "App id (default: the flow's app)"),
            ),
            example = "setPermissions(camera = true, location = false)\n" +
                "setPermissions(all = true, appId = \"com.example.app\")",
        ),
        aliases = mapOf("permissions" to "setPermissions"),
    ),
    SpecFactory.createSpec(
        name = "setLocation",
        category = "Device",
        description = "Set the device GPS location",
        snippet = "setLocation(40.7128, -74.006)",
        scalarHint = "\"latitude, longitude\"",
        params = listOf(
            CommandProperties.latitude.toSpec(
                description = "Latitude",
                required = true,
            ),
            CommandProperties.longitude.toSpec(
                description = "Longitude",
                required = true,
            ),
        ),
        function = ::buildSetLocation,
        call = DsLowered("setLocation",
            subjectNames = listOf(CommandProperties.latitude.key, CommandProperties.longitude.key)),
        doc = CommandDoc(
            name = "setLocation",
            argumentHint = "latitude, longitude",
            options = emptyList(),
            example = "setLocation(41.7151, 44.8271)",
        ),
        aliases = mapOf("gpsLocation" to "setLocation"),
    ),
    SpecFactory.createSpec(
        name = "setSystemProperty",
        category = "Device",
        description = "Set system properties inside the app (in-app SDK driver only; other drivers warn)",
        snippet = "setSystemProperty(\"isTestRun\", \"true\")\nsetSystemProperty(\"name\", \"John\")",
        otherKeys = "Every key is a property name; values are stored as strings",
        function = ::toSetPropertyCommand,
        call = DsLowered("setSystemProperty", subjectNames = listOf(CommandProperties.name.key, "value")),
        doc = CommandDoc(
            name = "setSystemProperty",
            argumentHint = "name, value",
            options = emptyList(),
            example = "setSystemProperty(\"feature.x\", \"on\")",
        ),
    ),
)

/**
 * Public entry point for these specs. commands is built once when the object initialises. It is a
 * new list with the twelve device entries followed by the four app entries: appAction,
 * setPermissions, setLocation and setSystemProperty. Anything matching commands by position or by
 * first occurrence sees the device entries first.
 */
object DeviceCommands {
/** The device commands followed by the app commands. */
val commands: List<CommandSpec> = deviceCommands + appCommands
}

// Reads a coordinate from its named key, else from its place in the
// comma-separated value, and checks it lies in the range.
private fun parseCoordinate(
    spec: ValueSpec,
    arg: OptionDef<Double>,
    fromValue: Int,
    range: ClosedFloatingPointRange<Double>,
): Double {
    // The named key wins when it is present and not blank after its quotes are stripped. A blank
    // key such as latitude = "" falls through to the bare value. The bare value is split on commas
    // and the entry at fromValue is taken. For setLocation(41.7151, 44.8271), index 0 yields
    // "41.7151" for latitude and index 1 yields "44.8271" for longitude. getOrNull returns null
    // when the list is too short. So a bare value with a single number leaves longitude null. The
    // positional text gets no stripQuotes, unlike the named key.
    val raw = spec.lookup.readText(arg)?.stripQuotes()?.nonBlankOrNull()
        ?: DeviceParser.splitCommaList(spec.rawValue).getOrNull(fromValue)
    val value = raw?.toDoubleOrNull()
        ?.takeIf { it in range }
        ?: throw IllegalArgumentException(
            "setLocation ${arg.key} must be a number from ${range.start.toInt()} to " +
                "${range.endInclusive.toInt()} (got: ${raw ?: "nothing"})",
        )
    // The returned value always lies within range. Callers get either a checked Double or the
    // exception thrown above.
    return value
}

/**
 * A named orientation key wins over the bare value. Its quotes are stripped and the result is
 * lowercased, so "Landscape" and landscape both end as "landscape". The enum on the param lists
 * portrait and landscape, but this builder does not check against it. Any other text is passed on
 * to SetOrientationCommand as it is.
 */
private fun buildSetOrientation(spec: ValueSpec): E2eCommand = SetOrientationCommand(
    spec.name, spec.kind,
    (spec.lookup.readText(CommandProperties.orientation) ?: spec.rawValue).stripQuotes().lowercase(),
)

/**
 * The scale is resolved in three steps. The typed read of the scale key comes first. Then the
 * spec's default for scale is tried, declared as "1.0" on the param. Last comes the literal 1.0.
 * This builder reads only through spec.lookup and never touches rawValue.
 */
private fun buildSetFontScale(spec: ValueSpec): E2eCommand = SetFontScaleCommand(
    spec.name, spec.kind, spec.lookup.read(CommandProperties.scale) ?: spec.defaultFor(CommandProperties.scale) ?: 1.0,
)

/**
 * The media path is taken from the named path key when given, else from the bare value, with
 * quotes stripped. The help text says the path may start with assets/ in the unit's module, or
 * start from the project folder. This builder resolves neither form; the text goes into
 * AddMediaCommand as written.
 */
private fun buildAddMedia(spec: ValueSpec): E2eCommand = AddMediaCommand(
    spec.name, spec.kind, (spec.lookup.readText(CommandProperties.path) ?: spec.rawValue).stripQuotes(),
)

/**
 * Takes no options. Only the spec's name and kind are carried into the command.
 */
private fun buildClearNotifications(spec: ValueSpec): E2eCommand =
    ClearNotificationsCommand(spec.name, spec.kind)

/**
 * Like clearNotifications, it carries just the name and kind and reads nothing from the spec's
 * values.
 */
private fun buildOpenNotifications(spec: ValueSpec): E2eCommand =
    OpenNotificationsCommand(spec.name, spec.kind)

/**
 * The recording name comes only from the bare value; no named key is read here. The blank check
 * runs before stripQuotes. So a bare stopRecording-style call with nothing after it gives a null
 * name. A quoted empty string passes the check and, once its quotes are stripped, becomes an empty
 * name.
 */
private fun buildStartRecording(spec: ValueSpec): E2eCommand = StartRecordingCommand(
    spec.name, spec.kind, spec.rawValue.nonBlankOrNull()?.stripQuotes(),
)

/**
 * No arguments. It is paired with startRecording only by the flow's own order, not by any state
 * kept in this file.
 */
private fun buildStopRecording(spec: ValueSpec): E2eCommand = StopRecordingCommand(spec.name, spec.kind)

/**
 * Latitude is read at position 0 of the comma list and longitude at position 1, each against its
 * own range. The arguments are evaluated left to right. So when both are bad, the exception
 * reports latitude, and longitude is never read. The named keys latitude and longitude can also be
 * mixed with the bare form. For example, a named longitude with a bare "41.7, 44.8" takes
 * longitude from the key and latitude from index 0.
 */
private fun buildSetLocation(spec: ValueSpec): E2eCommand = SetLocationCommand(
    spec.name, spec.kind,
    parseCoordinate(spec, CommandProperties.latitude, fromValue = 0, range = latitudeRange),
    parseCoordinate(spec, CommandProperties.longitude, fromValue = 1, range = longitudeRange),
)

/**
 * The named name key wins over the bare value. Phone and email are optional and lose their quotes.
 */
private fun parseAddContact(spec: ValueSpec): E2eCommand = AddContactCommand(
    spec.name, spec.kind,
    Contact(
        (spec.lookup.readText(CommandProperties.name) ?: spec.rawValue).stripQuotes(),
        spec.lookup.readText(CommandProperties.phone)?.stripQuotes()?.nonBlankOrNull(),
        spec.lookup.readText(CommandProperties.email)?.stripQuotes()?.nonBlankOrNull(),
    ),
)

/**
 * The device id is taken from the named id key, else from the bare value, and its quotes are
 * always stripped; it is never null. Each of the six optional details is read by its named key
 * only. Its quotes are stripped and it becomes null when absent or blank. So
 * addDevice("test-phone") gives an id with all six details null. The details are passed in the
 * fixed order name, model, platform, osVersion, appVersion, pushToken, so the order of keys in the
 * flow does not matter.
 */
private fun parseAddDevice(spec: ValueSpec): E2eCommand = AddDeviceCommand(
    spec.name, spec.kind,
    (spec.lookup.readText(CommandProperties.id) ?: spec.rawValue).stripQuotes(),
    spec.lookup.readText(CommandProperties.name)?.stripQuotes()?.nonBlankOrNull(),
    spec.lookup.readText(CommandProperties.model)?.stripQuotes()?.nonBlankOrNull(),
    spec.lookup.readText(CommandProperties.platform)?.stripQuotes()?.nonBlankOrNull(),
    spec.lookup.readText(CommandProperties.osVersion)?.stripQuotes()?.nonBlankOrNull(),
    spec.lookup.readText(CommandProperties.appVersion)?.stripQuotes()?.nonBlankOrNull(),
    spec.lookup.readText(CommandProperties.pushToken)?.stripQuotes()?.nonBlankOrNull(),
)

/**
 * The name is taken from the named name key, else from the bare value, with quotes stripped. No
 * blank check is applied. Unlike the optional fields of addContact and addDevice, it is never
 * turned into null. The command always carries a name string, which may be empty.
 */
private fun parseDeleteContacts(spec: ValueSpec): E2eCommand = DeleteContactsCommand(
    spec.name, spec.kind, (spec.lookup.readText(CommandProperties.name) ?: spec.rawValue).stripQuotes(),
)
