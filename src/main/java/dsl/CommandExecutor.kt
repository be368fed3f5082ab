/*
 * Runs one parsed E2E command by finding the handler registered for its runtime class and calling
 * it with the shared ExecutionContext. The `executors` map is filled once, when the object is
 * first used, by registering one anonymous CommandHandler per command type through
 * HandlerSupport.register; `execute` only looks up and calls. Most handlers pass command fields
 * straight to `context.driver` and return `emptyResult()`. Others hand the whole command to helper
 * objects or build report lines with `buildResultList` and `unsupportedResult`. Handlers share
 * state only through the context: `launchedAppId`, `recording`, `variables`, `defaultAppId`, and
 * the deadline and clock read by the match waits.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eFlowTimeoutException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import dsl.CommandInterpolator.resolveTargetText
import dsl.HandlerSupport.invokeOrMessageOf
import dsl.HandlerSupport.missingAppIdError
import dsl.HandlerSupport.resolveTimeout
import dsl.HandlerSupport.unsupportedResult
import dsl.ResultFactory.buildResultList
import dsl.ResultFactory.emptyResult
import dsl.ResultFactory.resolvePath
import kotlin.reflect.KClass

/**
 * Performs one [E2eCommand] against an [ExecutionContext].
 *
 * **Dispatch** looks up the [CommandHandler] registered for the command's class; a command
 * without a registered handler fails with an [E2eExecutionException].
 */
object CommandExecutor {

    /**
     * Keys are command classes, and `execute` looks up `command::class`, the exact runtime class.
     * A subclass of a registered command type therefore finds no handler unless it is registered
     * under its own class. `buildMap` returns a read-only map, so nothing can be added after this
     * initialiser finishes.
     */
    private val executors: Map<KClass<out E2eCommand>, CommandHandler<*>> = buildMap {
        register(object : CommandHandler<LaunchAppCommand> {
            override val commandClass = LaunchAppCommand::class
            override fun execute(command: LaunchAppCommand, context: ExecutionContext): DispatchResult {
                // The per-platform id from `appIdFor` wins over `context.defaultAppId`. When both
                // are null, the chain falls through to `missingAppIdError(command)`.
                val appId = command.appIdFor(context.platform)
                    ?: context.defaultAppId
                    ?: missingAppIdError(command)
                // Without arguments nothing is sent. The text the driver gives back becomes part
                // of the report message.
                val argsText = if (command.arguments.isEmpty()) null
                else invokeOrMessageOf { context.driver.launchWithArgs(appId, command.arguments) }
                // The block returns null, so whatever text `envText` holds comes from
                // `invokeOrMessageOf` and not from the driver's `setEnvironment` call.
                val envText = if (command.environment.isEmpty()) null
                else invokeOrMessageOf {
                    context.driver.setEnvironment(appId, command.environment)
                    null
                }
                // This call is not wrapped in `invokeOrMessageOf`, so an exception from
                // `setPermissions` leaves the handler before the launch and before `launchedAppId`
                // changes.
                if (command.permissions.isNotEmpty()) context.driver.setPermissions(appId, command.permissions)
                // `flags` are iOS only; on Android the app is still launched without them, and
                // the report says so.
                val iosOnly = context.platform == Platform.ANDROID && command.flags.isNotEmpty()
                // stopApp and clearState always carry over; only the flags depend on the platform.
                val baseOptions = LaunchOptions(
                    stopApp = command.stopApp,
                    clearState = command.clearState)
                // On Android, the flags are left out of the options. The launch still happens and
                // the warning below records the omission.
                val options = if (iosOnly) baseOptions
                else baseOptions.copy(extraArgs = command.flags)
                // Options left at their defaults take the plain launch.
                if (options.isDefault) context.driver.launch(appId) else context.driver.launchApp(appId, options)
                // This is set only after the driver's launch call returns, so a launch that throws
                // leaves the previous `launchedAppId` in place.
                context.launchedAppId = appId
                // `takeIf { it }` turns `false` into null, so `warning` is null on iOS and also on
                // Android when no flags were given.
                val warning = iosOnly.takeIf { it }?.let {
                    "launchApp's flags are iOS only: on Android the app was launched without them."
                }
                // Null parts are dropped and the rest are joined with single spaces. For example,
                // `argsText` "A" with a null `envText` and a warning gives "A launchApp's flags
                // are iOS only: …". With all three null, the empty string becomes null through
                // `ifEmpty` before it reaches `unsupportedResult`.
                return unsupportedResult(listOfNotNull(argsText, envText, warning).joinToString(" ").ifEmpty { null })
            }
        })

        register(object : CommandHandler<StopAppCommand> {
            override val commandClass = StopAppCommand::class
            override fun execute(command: StopAppCommand, context: ExecutionContext): DispatchResult {
                // Unlike launchApp, only `command.appId` is consulted here; there is no
                // per-platform id.
                val appId = command.appId
                    ?: context.defaultAppId
                    ?: missingAppIdError(command)
                context.driver.stopApp(appId)
                return emptyResult()
            }
        })

        register(object : CommandHandler<ClearStateCommand> {
            override val commandClass = ClearStateCommand::class
            override fun execute(command: ClearStateCommand, context: ExecutionContext): DispatchResult {
                val appId = command.appId ?: context.defaultAppId ?: missingAppIdError(command)
                // The block discards whatever `clearAppData` returns. The outcome reaches the
                // result only through `invokeOrMessageOf` and `unsupportedResult`.
                return unsupportedResult(invokeOrMessageOf {
                    context.driver.clearAppData(appId)
                    null
                })
            }
        })

        register(object : CommandHandler<InstallAppCommand> {
            override val commandClass = InstallAppCommand::class
            override fun execute(command: InstallAppCommand, context: ExecutionContext): DispatchResult {
                // The path is passed as written; it is not run through `resolvePath`, unlike the
                // paths in addMedia and pushFile.
                context.driver.installApp(command.path)
                return emptyResult()
            }
        })

        register(object : CommandHandler<UninstallAppCommand> {
            override val commandClass = UninstallAppCommand::class
            override fun execute(command: UninstallAppCommand, context: ExecutionContext): DispatchResult {
                // Same app id chain as stopApp: the command's own id, then the context default,
                // then `missingAppIdError`.
                val appId = command.appId
                    ?: context.defaultAppId
                    ?: missingAppIdError(command)
                context.driver.uninstallApp(appId)
                return emptyResult()
            }
        })

        register(object : CommandHandler<PermissionsCommand> {
            override val commandClass = PermissionsCommand::class
            override fun execute(command: PermissionsCommand, context: ExecutionContext): DispatchResult {
                val appId = command.appId
                    ?: context.defaultAppId
                    ?: missingAppIdError(command)
                // Here the permission call goes through `invokeOrMessageOf` and
                // `unsupportedResult`, while launchApp calls `setPermissions` directly.
                return unsupportedResult(invokeOrMessageOf {
                    context.driver.setPermissions(appId, command.permissions)
                    null
                })
            }
        })

        register(object : CommandHandler<InteractionCommand> {
            override val commandClass = InteractionCommand::class
            override fun execute(command: InteractionCommand, context: ExecutionContext): DispatchResult {
                // `quick` is inverted on the way to the driver: a quick interaction passes `false`
                // as the fourth argument, and a normal one passes `true`.
                context.driver.interact(command.target, command.count, command.timeoutMs, !command.quick, command.offset)
                return emptyResult()
            }
        })

        register(object : CommandHandler<LongPressCommand> {
            override val commandClass = LongPressCommand::class
            override fun execute(command: LongPressCommand, context: ExecutionContext): DispatchResult {
                // `duration` is passed as given; this handler applies no default or range check.
                context.driver.longPress(command.target, command.duration)
                return emptyResult()
            }
        })

        register(object : CommandHandler<DoubleTapCommand> {
            override val commandClass = DoubleTapCommand::class
            override fun execute(command: DoubleTapCommand, context: ExecutionContext): DispatchResult {
                context.driver.doubleTap(command.target)
                return emptyResult()
            }
        })

        register(object : CommandHandler<TypeCommand> {
            override val commandClass = TypeCommand::class
            override fun execute(command: TypeCommand, context: ExecutionContext): DispatchResult {
                // With `selector`, focus that field before typing.
                command.selector?.let { context.driver.focus(it) }
                // Without clearFirst or hideKeyboardAfter the one-argument typeText is used.
                // Setting either flag switches to the three-argument form.
                if (!command.clearFirst && !command.hideKeyboardAfter) {
                    // Both flags false takes this branch. For example, `clearFirst = true` with
                    // `hideKeyboardAfter = false` takes the three-argument call instead.
                    context.driver.typeText(command.text)
                } else {
                    context.driver.typeText(command.text, command.clearFirst, command.hideKeyboardAfter)
                }
                return emptyResult()
            }
        })

        register(object : CommandHandler<EraseCommand> {
            override val commandClass = EraseCommand::class
            override fun execute(command: EraseCommand, context: ExecutionContext): DispatchResult {
                // `count` goes to the driver unchanged; the handler does not check it.
                context.driver.erase(command.count)
                return emptyResult()
            }
        })

        register(object : CommandHandler<PressKeyCommand> {
            override val commandClass = PressKeyCommand::class
            override fun execute(command: PressKeyCommand, context: ExecutionContext): DispatchResult {
                // The key value is passed through as the command holds it.
                context.driver.pressKey(command.key)
                return emptyResult()
            }
        })

        register(object : CommandHandler<BackCommand> {
            override val commandClass = BackCommand::class
            override fun execute(command: BackCommand, context: ExecutionContext): DispatchResult {
                context.driver.back()
                return emptyResult()
            }
        })

        register(object : CommandHandler<HideKeyboardCommand> {
            override val commandClass = HideKeyboardCommand::class
            override fun execute(command: HideKeyboardCommand, context: ExecutionContext): DispatchResult {
                // Like back and paste, this takes no command fields; only the driver is involved.
                context.driver.hideKeyboard()
                return emptyResult()
            }
        })

        register(object : CommandHandler<PasteCommand> {
            override val commandClass = PasteCommand::class
            override fun execute(command: PasteCommand, context: ExecutionContext): DispatchResult {
                context.driver.paste()
                return emptyResult()
            }
        })

        register(object : CommandHandler<SetClipboardCommand> {
            override val commandClass = SetClipboardCommand::class
            override fun execute(command: SetClipboardCommand, context: ExecutionContext): DispatchResult {
                // The text is stored on the device clipboard as given; no interpolation happens in
                // this handler.
                context.driver.setClipboard(command.text)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AppActionCommand> {
            override val commandClass = AppActionCommand::class
            // The whole command goes to `AppActionCommands.runAppAction`, and its DispatchResult
            // is returned unchanged.
            override fun execute(command: AppActionCommand, context: ExecutionContext): DispatchResult = AppActionCommands.runAppAction(command, context)
        })

        register(object : CommandHandler<SetSystemPropertyCommand> {
            override val commandClass = SetSystemPropertyCommand::class
            override fun execute(command: SetSystemPropertyCommand, context: ExecutionContext): DispatchResult {
                // The property map is passed whole. As with clearState, the block returns null, so
                // only `invokeOrMessageOf` can supply report text.
                return unsupportedResult(invokeOrMessageOf {
                    context.driver.setSystemProperty(command.properties)
                    null
                })
            }

        })

        register(object : CommandHandler<DragCommand> {
            override val commandClass = DragCommand::class
            override fun execute(command: DragCommand, context: ExecutionContext): DispatchResult {
                // When `to` is set, it is used and `direction` is ignored. When `to` is null,
                // `direction` is required, and with neither set, `error(...)` throws
                // IllegalStateException with the message "drag has neither to nor direction".
                command.to?.let { context.driver.drag(command.from, it, command.duration, command.longPress) }
                    ?: context.driver.drag(command.from, command.direction ?: error("drag has neither to nor direction"), command.duration, command.longPress)
                return emptyResult()
            }
        })

        register(object : CommandHandler<PinchInCommand> {
            override val commandClass = PinchInCommand::class
            override fun execute(command: PinchInCommand, context: ExecutionContext): DispatchResult {
                // The target is handed to the driver as is; pinchOut below takes the same shape.
                context.driver.pinchIn(command.target)
                return emptyResult()
            }
        })

        register(object : CommandHandler<PinchOutCommand> {
            override val commandClass = PinchOutCommand::class
            override fun execute(command: PinchOutCommand, context: ExecutionContext): DispatchResult {
                context.driver.pinchOut(command.target)
                return emptyResult()
            }
        })

        register(object : CommandHandler<RandomTextCommand> {
            override val commandClass = RandomTextCommand::class
            override fun execute(command: RandomTextCommand, context: ExecutionContext): DispatchResult {
                // The generated value is neither stored in `context.variables` nor returned here;
                // only the driver sees it. The same holds for the other random* handlers.
                context.driver.randomText(command.length)
                return emptyResult()
            }
        })

        register(object : CommandHandler<RandomNumberCommand> {
            override val commandClass = RandomNumberCommand::class
            override fun execute(command: RandomNumberCommand, context: ExecutionContext): DispatchResult {
                context.driver.randomNumber(command.length)
                return emptyResult()
            }
        })

        register(object : CommandHandler<RandomEmailCommand> {
            override val commandClass = RandomEmailCommand::class
            override fun execute(command: RandomEmailCommand, context: ExecutionContext): DispatchResult {
                // `domain` is forwarded as the command holds it; this handler supplies no default
                // for it.
                context.driver.randomEmail(command.domain)
                return emptyResult()
            }
        })

        register(object : CommandHandler<RandomNameCommand> {
            override val commandClass = RandomNameCommand::class
            override fun execute(command: RandomNameCommand, context: ExecutionContext): DispatchResult {
                context.driver.randomName()
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertVisibleCommand> {
            override val commandClass = AssertVisibleCommand::class
            override fun execute(command: AssertVisibleCommand, context: ExecutionContext): DispatchResult {
                // The assert handlers depend on the driver throwing on failure. Each one returns
                // an empty result whenever the driver call returns.
                context.driver.assertVisible(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertNotVisibleCommand> {
            override val commandClass = AssertNotVisibleCommand::class
            override fun execute(command: AssertNotVisibleCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertNotVisible(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertCountCommand> {
            override val commandClass = AssertCountCommand::class
            override fun execute(command: AssertCountCommand, context: ExecutionContext): DispatchResult {
                // Both the selector and the expected count go to the driver, which does the
                // comparison.
                context.driver.assertCount(command.selector, command.count)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertEnabledCommand> {
            override val commandClass = AssertEnabledCommand::class
            override fun execute(command: AssertEnabledCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertEnabled(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertDisabledCommand> {
            override val commandClass = AssertDisabledCommand::class
            override fun execute(command: AssertDisabledCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertDisabled(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertCheckedCommand> {
            override val commandClass = AssertCheckedCommand::class
            override fun execute(command: AssertCheckedCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertChecked(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertNotCheckedCommand> {
            override val commandClass = AssertNotCheckedCommand::class
            override fun execute(command: AssertNotCheckedCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertNotChecked(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertFocusedCommand> {
            override val commandClass = AssertFocusedCommand::class
            override fun execute(command: AssertFocusedCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertFocused(command.selector)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertTextCommand> {
            override val commandClass = AssertTextCommand::class
            override fun execute(command: AssertTextCommand, context: ExecutionContext): DispatchResult {
                // `expected` is passed alongside the selector. The negated form below passes only
                // the selector.
                context.driver.assertText(command.selector, command.expected)
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertNotTextCommand> {
            override val commandClass = AssertNotTextCommand::class
            override fun execute(command: AssertNotTextCommand, context: ExecutionContext): DispatchResult {
                context.driver.assertNotText(command.selector)
                return emptyResult()
            }
        })

        // ── Match/absence asserts ──
        // A failure after the flow timeout ran out is reported as a flow timeout; a match that
        // took at least the wait time is recorded as a late match.
        register(object : CommandHandler<WaitForCommand> {
            // Three time readings feed this handler: `start`, taken from metrics, measures elapsed
            // nanoseconds; `beforeDelays` marks FailureHelper's clock so that time counted there
            // can be taken off; `flowTimeout` sets the late-match threshold.
            override val commandClass = WaitForCommand::class
            override fun execute(command: WaitForCommand, context: ExecutionContext): DispatchResult {
                val original = command.timeoutMs
                val start = context.metrics.now()
                val beforeDelays = FailureHelper.now(context)
                // A null command timeout falls back to the driver default, but only for the
                // threshold and `adjustTimeout`; the driver call below may still receive null.
                val flowTimeout = original ?: context.driver.defaultTimeoutMs
                val configured = FailureHelper.adjustTimeout(context, flowTimeout)
                try {
                    // `configured ?: original` means that when `adjustTimeout` returns null,
                    // `assertMatch` receives the command's own timeout, which is null if none was
                    // written, and not the driver default.
                    context.driver.assertMatch(command.selector, configured ?: original)
                } catch (error: AssertionError) {
                    // Only an AssertionError is translated; any other exception passes through
                    // untouched. The translation needs a non-null `configured` and `isTimedOut`
                    // returning true. Otherwise the same AssertionError is rethrown unchanged.
                    if (configured != null && isTimedOut(context, configured, start.elapsedNanos())) {
                        throw E2eFlowTimeoutException("Flow timed out", error.message)
                    }
                    throw error
                }
                // This is the elapsed time minus the span counted on FailureHelper's clock over
                // the same period; the comparison below treats it as nanoseconds.
                val lateWork = start.elapsedNanos() - (FailureHelper.now(context) - beforeDelays)
                // The threshold is the timeout in milliseconds scaled to nanoseconds. For example,
                // with `flowTimeout` 5000, a match that took 6 s while FailureHelper's clock
                // advanced 0.5 s gives `lateWork` of 5.5e9, which is at least 5e9, so it is
                // recorded. The `> 0` check stops a zero timeout from marking every match late.
                if (flowTimeout > 0 && lateWork >= flowTimeout * 1_000_000) {
                    context.metrics.recordWastedWaitIfPositive("${FailureHelper.describe(command)} (late match)", lateWork)
                }
                return emptyResult()
            }
        })

        register(object : CommandHandler<WaitUntilGoneCommand> {
            override val commandClass = WaitUntilGoneCommand::class
            // This follows waitFor step for step but calls `assertNoMatch`. The failure
            // translation, the late threshold and the "(late match)" label are the same.
            override fun execute(command: WaitUntilGoneCommand, context: ExecutionContext): DispatchResult {
                val original = command.timeoutMs
                val start = context.metrics.now()
                val beforeDelays = FailureHelper.now(context)
                val flowTimeout = original ?: context.driver.defaultTimeoutMs
                val configured = FailureHelper.adjustTimeout(context, flowTimeout)
                try {
                    // The timeout rule matches waitFor: the adjusted timeout, else the command's
                    // own value, possibly null.
                    context.driver.assertNoMatch(command.selector, configured ?: original)
                } catch (error: AssertionError) {
                    if (configured != null && isTimedOut(context, configured, start.elapsedNanos())) {
                        throw E2eFlowTimeoutException("Flow timed out", error.message)
                    }
                    throw error
                }
                // The same subtraction of FailureHelper's counted time as in waitFor, applied to
                // how long the absence took to hold.
                val lateWork = start.elapsedNanos() - (FailureHelper.now(context) - beforeDelays)
                if (flowTimeout > 0 && lateWork >= flowTimeout * 1_000_000) {
                    context.metrics.recordWastedWaitIfPositive("${FailureHelper.describe(command)} (late match)", lateWork)
                }
                return emptyResult()
            }
        })

        register(object : CommandHandler<WaitForAnimationsCommand> {
            override val commandClass = WaitForAnimationsCommand::class
            // Each sample is the content hash of a fresh screenshot, as a string, or null when
            // `screenshotBytes` gives null. Sleeping uses `sleep` and time comes from
            // `System.currentTimeMillis`. The value `poll` returns is discarded, so the handler
            // returns an empty result whenever `poll` returns normally.
            override fun execute(command: WaitForAnimationsCommand, context: ExecutionContext): DispatchResult {
                // Waits until the screen has not changed for 300 ms; a screen still moving at the
                // timeout is not a failure.
                PollingWaiter.poll(resolveTimeout(context, command.timeoutMs),
                    { context.driver.screenshotBytes()?.contentHashCode()?.toString() }, ::sleep, System::currentTimeMillis)
                return emptyResult()
            }

        })

        register(object : CommandHandler<WaitForIdleCommand> {
            override val commandClass = WaitForIdleCommand::class
            override fun execute(command: WaitForIdleCommand, context: ExecutionContext): DispatchResult {
                // `resolveTimeout` turns the optional command timeout into the value passed on;
                // waitForAnimations and the DeviceEntry handler use the same helper.
                context.driver.waitForIdle(resolveTimeout(context, command.timeoutMs))
                return emptyResult()
            }

        })

        register(object : CommandHandler<WaitForValueCommand> {
            override val commandClass = WaitForValueCommand::class
            // The whole command is delegated to `KeyHandlers.execute`, and its result is returned
            // as is.
            override fun execute(command: WaitForValueCommand, context: ExecutionContext): DispatchResult = KeyHandlers.execute(command, context)
        })

        register(object : CommandHandler<WaitCommand> {
            override val commandClass = WaitCommand::class
            // Plain waits are handed to `runWait` with the same context.
            override fun execute(command: WaitCommand, context: ExecutionContext): DispatchResult = runWait(command, context)
        })

        register(object : CommandHandler<ScrollCommand> {
            override val commandClass = ScrollCommand::class
            override fun execute(command: ScrollCommand, context: ExecutionContext): DispatchResult {
                // The two-argument scroll is used only when both `speed` and `distance` are null.
                // Setting either one sends both, so the other may go through as null.
                if (command.speed == null && command.distance == null) context.driver.scroll(command.from, command.direction)
                else context.driver.scroll(command.from, command.direction, command.speed, command.distance)
                return emptyResult()
            }
        })

        register(object : CommandHandler<SwipeCommand> {
            override val commandClass = SwipeCommand::class
            override fun execute(command: SwipeCommand, context: ExecutionContext): DispatchResult {
                // The argument order here is direction before `from`, while scroll takes `from`
                // first.
                context.driver.swipe(command.direction, command.from, command.duration)
                return emptyResult()
            }
        })

        // ── addDevice ──
        register(object : CommandHandler<AddDeviceCommand> {
            override val commandClass = AddDeviceCommand::class
            override fun execute(command: AddDeviceCommand, context: ExecutionContext): DispatchResult {
                // All seven device fields are forwarded positionally, in this order, with no
                // defaults filled in here.
                context.driver.addDevice(command.id, command.name, command.model, command.platform, command.osVersion, command.appVersion, command.pushToken)
                return emptyResult()
            }
        })

        // ── scrollTo ──
        register(object : CommandHandler<DeviceEntry> {
            // A DeviceEntry command is carried out with the driver's `scrollTo`. Only the timeout
            // goes through `resolveTimeout`; `maxScrolls`, `speed` and `duration` are passed as
            // held.
            override val commandClass = DeviceEntry::class
            override fun execute(command: DeviceEntry, context: ExecutionContext): DispatchResult {
                context.driver.scrollTo(command.selector, command.from, command.direction, command.maxScrolls, resolveTimeout(context, command.timeoutMs), command.speed, command.duration)
                return emptyResult()
            }
        })

        register(object : CommandHandler<TakeScreenshotCommand> {
            override val commandClass = TakeScreenshotCommand::class
            override fun execute(command: TakeScreenshotCommand, context: ExecutionContext): DispatchResult {
                // Only `name` is interpolated through `context.interpolate`; every other field,
                // including `crop`, is copied unchanged. A null name stays null.
                val interpolated = command.copy(name = command.name?.let(context::interpolate))
                // `saveScreenshot` is tried first. An E2eUnsupportedCommandException, or a null
                // result, falls back to the driver: `screenshot` without a crop and
                // `screenshotCrop` with one. Any other Throwable caught by `runCatching` is
                // rethrown.
                val screenshot = runCatching { ScreenshotAsserts.saveScreenshot(interpolated, context) }.getOrElse { error ->
                    if (error !is E2eUnsupportedCommandException) throw error
                    null
                } ?: when (interpolated.crop) {
                    null -> context.driver.screenshot(interpolated.name)
                    else -> context.driver.screenshotCrop(interpolated.name, interpolated.crop)
                }
                // If the fallback driver call also yields null, `listOfNotNull` produces an empty
                // result list.
                return DispatchResult(listOfNotNull(screenshot))
            }
        })

        register(object : CommandHandler<AssertScreenshotCommand> {
            override val commandClass = AssertScreenshotCommand::class
            override fun execute(command: AssertScreenshotCommand, context: ExecutionContext): DispatchResult = ScreenshotAsserts.assertScreenshot(command, context)
        })

        register(object : CommandHandler<StartRecordingCommand> {
            override val commandClass = StartRecordingCommand::class
            override fun execute(command: StartRecordingCommand, context: ExecutionContext): DispatchResult {
                context.driver.startRecording(command.name)
                // The flag is set only after `startRecording` returns, so a start that throws
                // leaves `recording` as it was.
                context.recording = true
                return emptyResult()
            }
        })

        register(object : CommandHandler<StopRecordingCommand> {
            override val commandClass = StopRecordingCommand::class
            override fun execute(command: StopRecordingCommand, context: ExecutionContext): DispatchResult {
                val path = context.driver.stopRecording()
                // `recording` is cleared only when `stopRecording` returns. A null path gives the
                // empty result instead of a one-item list.
                context.recording = false
                return path?.let { DispatchResult(listOf(it)) } ?: emptyResult()
            }
        })

        register(object : CommandHandler<ExtractTextCommand> {
            override val commandClass = ExtractTextCommand::class
            override fun execute(command: ExtractTextCommand, context: ExecutionContext): DispatchResult {
                // A null text fails straight away, with the selector described by
                // `resolveTargetText`. With `isNumber`, the variable holds NumberParser's parsed
                // value, and a null parse fails with a message that quotes the raw text. Otherwise
                // the raw string is stored.
                val raw = context.driver.text(command.selector)
                    ?: throw E2eExecutionException("extractText found no text for selector: " +
                        resolveTargetText(command.selector))
                context.variables[command.name] = if (command.isNumber) {
                    NumberParser.parseNumber(raw)
                        ?: throw E2eExecutionException("extractText found no number in \"" + raw + "\" (" +
                            resolveTargetText(command.selector) + ")")
                } else raw
                return emptyResult()
            }
        })

        register(object : CommandHandler<AssertThatCommand> {
            override val commandClass = AssertThatCommand::class
            // AssertThat and FindAll both go to `AssertHandlers.execute`, which is picked by the
            // command's type.
            override fun execute(command: AssertThatCommand, context: ExecutionContext): DispatchResult = AssertHandlers.execute(command, context)
        })

        register(object : CommandHandler<FindAllCommand> {
            override val commandClass = FindAllCommand::class
            override fun execute(command: FindAllCommand, context: ExecutionContext): DispatchResult = AssertHandlers.execute(command, context)
        })


        register(object : CommandHandler<CopyTextCommand> {
            override val commandClass = CopyTextCommand::class
            override fun execute(command: CopyTextCommand, context: ExecutionContext): DispatchResult {
                // The selector is resolved by the driver. Nothing is written to
                // `context.variables` here, unlike extractText.
                context.driver.copyText(command.selector)
                return emptyResult()
            }
        })


        register(object : CommandHandler<ClearTextCommand> {
            override val commandClass = ClearTextCommand::class
            override fun execute(command: ClearTextCommand, context: ExecutionContext): DispatchResult {
                context.driver.clearText(command.selector)
                return emptyResult()
            }
        })


        register(object : CommandHandler<SetLocationCommand> {
            override val commandClass = SetLocationCommand::class
            override fun execute(command: SetLocationCommand, context: ExecutionContext): DispatchResult {
                // Latitude comes first, then longitude; the handler does no range check.
                context.driver.setLocation(command.latitude, command.longitude)
                return emptyResult()
            }
        })


        register(object : CommandHandler<SetOrientationCommand> {
            override val commandClass = SetOrientationCommand::class
            override fun execute(command: SetOrientationCommand, context: ExecutionContext): DispatchResult {
                context.driver.setOrientation(command.orientation)
                return emptyResult()
            }
        })


        register(object : CommandHandler<SetFontScaleCommand> {
            override val commandClass = SetFontScaleCommand::class
            override fun execute(command: SetFontScaleCommand, context: ExecutionContext): DispatchResult {
                // `scale` is forwarded as is; any bounds are up to the driver.
                context.driver.setFontScale(command.scale)
                return emptyResult()
            }
        })


        register(object : CommandHandler<ClearNotificationsCommand> {
            override val commandClass = ClearNotificationsCommand::class
            override fun execute(command: ClearNotificationsCommand, context: ExecutionContext): DispatchResult {
                context.driver.clearNotifications()
                return emptyResult()
            }
        })


        register(object : CommandHandler<OpenNotificationsCommand> {
            override val commandClass = OpenNotificationsCommand::class
            override fun execute(command: OpenNotificationsCommand, context: ExecutionContext): DispatchResult {
                context.driver.openNotifications()
                return emptyResult()
            }
        })


        register(object : CommandHandler<ActionSpec> {
            override val commandClass = ActionSpec::class
            override fun execute(command: ActionSpec, context: ExecutionContext): DispatchResult {
                // The action name and its arguments are forwarded untouched to `performAction`.
                context.driver.performAction(command.name, command.args)
                return emptyResult()
            }
        })


        register(object : CommandHandler<ShellCommand> {
            override val commandClass = ShellCommand::class
            override fun execute(command: ShellCommand, context: ExecutionContext): DispatchResult {
                // Each path the driver passes back to the lambda is resolved by `resolvePath`
                // under the label "shell". The result is built with a warning message that quotes
                // the command text.
                context.driver.runShell(command.command) { resolvePath(context, "shell", it) }
                return buildResultList(context, command, "Warning: shell command executed: " + command.command)
            }
        })


        register(object : CommandHandler<OpenLinkCommand> {
            override val commandClass = OpenLinkCommand::class
            override fun execute(command: OpenLinkCommand, context: ExecutionContext): DispatchResult {
                // The URL goes to the driver as the command holds it; this handler does no
                // interpolation.
                context.driver.openLink(command.url)
                return emptyResult()
            }
        })


        register(object : CommandHandler<AddMediaCommand> {
            override val commandClass = AddMediaCommand::class
            override fun execute(command: AddMediaCommand, context: ExecutionContext): DispatchResult {
                // The media path is resolved through `resolvePath`, labelled "addMedia", before
                // the driver sees it.
                context.driver.addMedia(resolvePath(context, "addMedia", command.path))
                return emptyResult()
            }
        })


        register(object : CommandHandler<AddContactCommand> {
            override val commandClass = AddContactCommand::class
            override fun execute(command: AddContactCommand, context: ExecutionContext): DispatchResult {
                context.driver.addContact(command.contact)
                return emptyResult()
            }
        })


        register(object : CommandHandler<DeleteContactsCommand> {
            override val commandClass = DeleteContactsCommand::class
            override fun execute(command: DeleteContactsCommand, context: ExecutionContext): DispatchResult {
                // `name` is passed as given; this handler does not check it for null or empty.
                context.driver.deleteContacts(command.name)
                return emptyResult()
            }
        })


        register(object : CommandHandler<PushFileCommand> {
            override val commandClass = PushFileCommand::class
            override fun execute(command: PushFileCommand, context: ExecutionContext): DispatchResult {
                // The file name is `name`, else the text after the last '/' in `path`, else empty
                // when both are null. For example, path "media/a.png" gives "a.png", and a path
                // with no '/' is used whole. `path` is resolved only when present. `appId` may
                // stay null, because there is no `missingAppIdError` here.
                context.driver.pushFile(FileSource(
                    fileName = command.name ?: command.path.orEmpty().substringAfterLast('/'),
                    content = command.content,
                    path = command.path?.let { resolvePath(context, "pushFile", it) },
                    appId = command.appId ?: context.defaultAppId,
                ))
                return emptyResult()
            }
        })

        register(object : CommandHandler<ReadFileCommand> {
            override val commandClass = ReadFileCommand::class
            // Read, exists and change are all served by FileCommands and return its results
            // directly.
            override fun execute(command: ReadFileCommand, context: ExecutionContext): DispatchResult = FileCommands.readCommand(command, context)
        })

        register(object : CommandHandler<FileExistsCommand> {
            override val commandClass = FileExistsCommand::class
            override fun execute(command: FileExistsCommand, context: ExecutionContext): DispatchResult = FileCommands.existsCommand(command, context)
        })

        register(object : CommandHandler<DateCommand> {
            override val commandClass = DateCommand::class
            // Date commands are run entirely by `DateParser.execute`.
            override fun execute(command: DateCommand, context: ExecutionContext): DispatchResult = DateParser.execute(command, context)
        })

        register(object : CommandHandler<ClockCommand> {
            override val commandClass = ClockCommand::class
            // Clock, camera pose and QR image commands each hand off to their own object with the
            // same context.
            override fun execute(command: ClockCommand, context: ExecutionContext): DispatchResult = ClockCommandExecutor.execute(command, context)
        })

        register(object : CommandHandler<E2eCameraPoseCommand> {
            override val commandClass = E2eCameraPoseCommand::class
            override fun execute(command: E2eCameraPoseCommand, context: ExecutionContext): DispatchResult = CameraPoseCommands.runCameraPose(command, context)
        })

        register(object : CommandHandler<QrImageCommand> {
            override val commandClass = QrImageCommand::class
            override fun execute(command: QrImageCommand, context: ExecutionContext): DispatchResult = QrImages.execute(command, context)
        })

        register(object : CommandHandler<ChangeFileCommand> {
            override val commandClass = ChangeFileCommand::class
            override fun execute(command: ChangeFileCommand, context: ExecutionContext): DispatchResult = FileCommands.writeCommand(command, context)
        })

        register(object : CommandHandler<SetLanguageCommand> {
            override val commandClass = SetLanguageCommand::class
            override fun execute(command: SetLanguageCommand, context: ExecutionContext): DispatchResult {
                // Without an app the report names all apps as the target.
                val target = command.app ?: "all apps"
                // This handler makes no driver call itself and only builds a result line. For
                // example, a null app with language "de" gives "setLanguage → all apps: de".
                return buildResultList(context, command, "setLanguage → " + target + ": " + command.language)
            }
        })


        register(object : CommandHandler<DismissDialogsCommand> {
            override val commandClass = DismissDialogsCommand::class
            override fun execute(command: DismissDialogsCommand, context: ExecutionContext): DispatchResult {
                // The driver call comes first, so if it throws, no result line is built. `enabled
                // = false` reports "dismissInterruptingDialogs → off".
                context.driver.dismissInterruptingDialogs(command.enabled)
                return buildResultList(context, command, "dismissInterruptingDialogs → " + (if (command.enabled) "on" else "off"))
            }
        })


        register(object : CommandHandler<ImportFlowCommand> {
            override val commandClass = ImportFlowCommand::class
            // This handler only builds a result line naming `profileName`.
            override fun execute(command: ImportFlowCommand, context: ExecutionContext): DispatchResult = buildResultList(context, command, "import → " + command.profileName)
        })

        register(object : CommandHandler<LogCommand> {
            override val commandClass = LogCommand::class
            // The message is passed to `buildResultList` as held, with no interpolation in this
            // handler.
            override fun execute(command: LogCommand, context: ExecutionContext): DispatchResult = buildResultList(context, command, command.message)
        })

        register(object : CommandHandler<RetryCommand> {
            override val commandClass = RetryCommand::class
            // The four control-flow handlers from here on delegate whole (retryBlock,
            // runDataDriven, runGuarded, runIfElse) and return the delegate's DispatchResult
            // unchanged.
            override fun execute(command: RetryCommand, context: ExecutionContext): DispatchResult = retryBlock(command, context)
        })

        register(object : CommandHandler<ForEachCommand> {
            override val commandClass = ForEachCommand::class
            override fun execute(command: ForEachCommand, context: ExecutionContext): DispatchResult = runDataDriven(command, context)
        })

        register(object : CommandHandler<ConditionNode> {
            override val commandClass = ConditionNode::class
            override fun execute(command: ConditionNode, context: ExecutionContext): DispatchResult = runGuarded(command, context)
        })

        register(object : CommandHandler<IfBlock> {
            override val commandClass = IfBlock::class
            override fun execute(command: IfBlock, context: ExecutionContext): DispatchResult = runIfElse(command, context)
        })
    }

    /**
     * A receiver form, so the `buildMap` block can call `register(...)` directly; it passes the
     * map under construction and the handler to `HandlerSupport.register`.
     */
    private fun MutableMap<KClass<out E2eCommand>, CommandHandler<*>>.register(h: CommandHandler<*>) =
        HandlerSupport.register(this, h)

    /**
     * This needs both a deadline and a clock reading, and a null from either means no flow timeout
     * applies. For example, with `timeoutMs` 2000 the bound is 2_000_000_000 ns. An elapsed time
     * of 2.1e9 ns returns true only if `now` has also reached the deadline, so a wait that used
     * its full timeout before the deadline still reports false.
     */
    private fun isTimedOut(context: ExecutionContext, timeoutMs: Long, elapsedNanos: Long): Boolean {
        val deadline = context.deadline ?: return false
        val now = context.clock() ?: return false
        return elapsedNanos >= timeoutMs * 1_000_000 && now >= deadline
    }

    /**
     * An unregistered class gives null from the map, and `as?` passes that on, so the call throws
     * E2eExecutionException naming `commandType`. Because generic types are erased, the cast does
     * not check which command type the handler was written for.
     */
    fun execute(command: E2eCommand, context: ExecutionContext): DispatchResult {
        @Suppress("UNCHECKED_CAST")
        val handler = executors[command::class] as? CommandHandler<E2eCommand>
            ?: throw E2eExecutionException("No executor registered for ${command.commandType}")
        return handler.execute(command, context)
    }
}
