package dsl

/** Returns the tap and gesture command specs. */
fun getCommands(): List<CommandSpec> = commands

private val commands: List<CommandSpec> = listOf(
    createSpec(
        name = "tapOn",
        categoryName = "Tap & Gesture",
        description = "Tap an element or a screen point",
        examples = """
            tap("Text")
            tap(id("plus"), count = 3)
            tap(point(120, 640))
        """.trimIndent(),
        valuePlaceholder = "Element text, or a screen point \"x,y\"",
        parameters = pointParams + listOf(
            CommandProperties.count.toSpec("Number of taps", false, "1"),
            CommandProperties.timeout.toSpec("Max wait for the element to appear"),
            CommandProperties.quick.toSpec("Skip the wait for the screen to settle after the tap", false,
                "false"),
            CommandProperties.offsetX.toSpec("Horizontal offset from the element center (px)"),
            CommandProperties.offsetY.toSpec("Vertical offset from the element center (px)"),
        ),
        buildCommand = ::parseTapOn,
        call = CallSpec(
            name = "tap",
            subject = SelectorRole.TARGET,
            options = indexOptions(
                CommandProperties.count, CommandProperties.timeout, CommandProperties.quick,
                CommandProperties.offsetX, CommandProperties.offsetY),
        ),
        aliases = mapOf("tapOn" to "tap"),
    ),
    createSpec(
        name = "doubleTapOn",
        categoryName = "Tap & Gesture",
        description = "Double-tap an element or a screen point",
        examples = """
            doubleTap("Text")
            doubleTap(point(120, 640))
        """.trimIndent(),
        valuePlaceholder = "Element text, or a screen point \"x,y\"",
        parameters = pointParams,
        buildCommand = { spec ->
            DoubleTapCommand(
                spec.name,
                spec.kind,
                parseTarget(spec.rawValue, spec.lookup)
            )
        },
        call = CallSpec(
            name = "doubleTap",
            subject = SelectorRole.TARGET,
        ),
        aliases = mapOf("doubleTapOn" to "doubleTap"),
    ),
    createSpec(
        name = "longPressOn",
        categoryName = "Tap & Gesture",
        description = "Long-press an element or a screen point",
        examples = """
            longPress("Text")
            longPress(id("photo"), duration = 2s)
        """.trimIndent(),
        valuePlaceholder = "Element text, or a screen point \"x,y\"",
        parameters = pointParams + listOf(
            CommandProperties.duration.toSpec("How long to hold")
        ),
        buildCommand = { spec ->
            LongPressCommand(
                keyword = spec.name,
                kind = spec.kind,
                target = parseTarget(spec.rawValue, spec.lookup),
                holdMs = spec.lookup.valueOf(CommandProperties.duration)
            )
        },
        call = CallSpec(
            name = "longPress",
            subject = SelectorRole.TARGET,
            options = indexOptions(
                CommandProperties.duration,
            ),
        ),
        aliases = mapOf("longPressOn" to "longPress"),
    ),
    createSpec(
        name = "swipe",
        categoryName = "Tap & Gesture",
        description = "Swipe across the screen, or from an element, in a direction",
        examples = """
            swipe(up, duration = 300ms)
            swipe(left, from = id("carousel"))
        """.trimIndent(),
        valuePlaceholder = "Direction",
        parameters = listOf(
            CommandProperties.direction.toSpec("Swipe direction", false, null, directions),
            CommandProperties.duration.toSpec("Swipe duration"),
        ) + gestureParams,
        buildCommand = ::parseSwipe,
        call = CallSpec(
            name = "swipe",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.direction,
            options = indexOptions(
                CommandProperties.duration, CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
            uppercaseValue = true,
        ),
    ),
    createSpec(
        name = "scroll",
        categoryName = "Tap & Gesture",
        description = "Scroll the screen, or from an element, one step",
        examples = """
            scroll
            scroll(down, from = id("feed"), distance = 0.3)
        """.trimIndent(),
        valuePlaceholder = "Direction",
        parameters = listOf(
            CommandProperties.direction.toSpec("Scroll direction", false, null, directions),
            CommandProperties.speed.toSpec("Swipe speed", false,
                options = listOf("slow", "fast")),
            CommandProperties.distance.toSpec("Fraction of the screen to scroll (0.1-0.95)",
                false, "0.6")
        ) + gestureParams,
        buildCommand = ::parseScroll,
        call = CallSpec(
            name = "scroll",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.direction,
            options = indexOptions(
                CommandProperties.speed, CommandProperties.distance,
                CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
            uppercaseValue = true,
        ),
    ),
    createSpec(
        name = "scrollUntilVisible",
        categoryName = "Tap & Gesture",
        description = "Scroll until an element is on screen",
        examples = """
            scrollTo("My Text", direction = down)
            scrollTo(id("footer"), maxScrolls = 10, from = id("list"))
        """.trimIndent(),
        valuePlaceholder = "Text of the element to scroll to",
        parameters = elementParams + gestureParams + listOf(
            CommandProperties.direction.toSpec("Scroll direction", false, "UP", directions),
            CommandProperties.maxScrolls.toSpec("Scroll attempts before giving up",
                false, "20"),
            CommandProperties.timeout.toSpec("Max wait"),
            CommandProperties.speed.toSpec("Swipe speed", false,
                options = listOf("slow", "fast")),
            CommandProperties.duration.toSpec("Duration of each swipe; overrides speed"),
        ),
        buildCommand = ::parseScrollUntilVisible,
        call = CallSpec(
            name = "scrollTo",
            subject = SelectorRole.SELECTOR,
            options = indexOptions(
                CommandProperties.direction, CommandProperties.maxScrolls, CommandProperties.timeout,
                CommandProperties.speed, CommandProperties.duration, CommandProperties.from),
            anchors = keysOf(CommandProperties.from),
        ),
        aliases = mapOf("scrollUntilVisible" to "scrollTo"),
    ),
    createSpec(
        name = "dragAndDrop",
        categoryName = "Tap & Gesture",
        description = "Drag one element onto another, or to the far edge of its container",
        examples = """
            drag(id("card_a"), to = id("drop_zone"))
            drag(id("slide_thumb"), direction = right)
            drag(point(100, 400), to = point(300, 400), duration = 800ms)
            drag("Item", to = "Trash", longPress = true)
        """.trimIndent(),
        parameters = listOf(
            CommandProperties.fromCoordinate.toSpec("Element to drag: its text, point(x, y), or a nested selector", true),
            CommandProperties.toCoordinate.toSpec("Drop target: its text, point(x, y), or a nested selector"),
            CommandProperties.direction.toSpec("Instead of to: drag this way to the far edge of the element it sits in (slide-to-confirm)", options = directions),
            CommandProperties.duration.toSpec("How long the move takes (default: a fast move)"),
            CommandProperties.longPress.toSpec("Press long before moving, for an element dragged only after a long press", false, "false"),
        ),
        // Either a drop target or a direction is given
        alternatives = listOf(keysOf(CommandProperties.toCoordinate, CommandProperties.direction)),
        buildCommand = ::parseDragAndDrop,
        call = CallSpec(
            name = "drag",
            subject = SelectorRole.VALUE,
            valueKey = CommandProperties.fromCoordinate,
            options = indexOptions(
                CommandProperties.toCoordinate, CommandProperties.direction,
                CommandProperties.duration, CommandProperties.longPress),
            anchors = keysOf(CommandProperties.fromCoordinate, CommandProperties.toCoordinate),
        ),
        aliases = mapOf("dragAndDrop" to "drag"),
    ),
    createSpec(
        name = "pinchIn",
        categoryName = "Tap & Gesture",
        description = "Pinch in (zoom out) on an element, a screen point, or the screen centre",
        examples = """
            pinchIn(id("map"))
            pinchIn(point(200, 400))
            pinchIn
        """.trimIndent(),
        valuePlaceholder = "Element text, or a screen point \"x,y\"",
        parameters = pointParams,
        buildCommand = { spec ->
            PinchInCommand(
                spec.name,
                spec.kind,
                parseOptionalTarget(spec.rawValue, spec.lookup)
            )
        },
        call = CallSpec(
            name = "pinchIn",
            subject = SelectorRole.TARGET,
            optionalValue = true,
        ),
    ),
    createSpec(
        name = "pinchOut",
        categoryName = "Tap & Gesture",
        description = "Pinch out (zoom in) on an element, a screen point, or the screen centre",
        examples = """
            pinchOut(id("map"))
            pinchOut(point(200, 400))
            pinchOut
        """.trimIndent(),
        valuePlaceholder = "Element text, or a screen point \"x,y\"",
        parameters = pointParams,
        buildCommand = { spec ->
            PinchOutCommand(
                spec.name,
                spec.kind,
                parseOptionalTarget(spec.rawValue, spec.lookup)
            )
        },
        call = CallSpec(
            name = "pinchOut",
            subject = SelectorRole.TARGET,
            optionalValue = true,
        ),
    ),
)
