/*
 * Turns an E2eFlowInput and a parsed descriptor into a FlowConfig: identity fields come from the
 * input, run settings are copied from the descriptor's settings, and target platforms are inferred
 * from which app ids are set.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eFlowInput

/**
 * Builds [FlowConfig] from a parsed descriptor; settings pass through, not re-derived.
 */
class FlowConfigBuilder {
    fun createConfig(input: E2eFlowInput, parseResult: FlowParseResult): FlowConfig =
        createConfigFromDescriptor(input, parseResult.descriptor)

    private fun createConfigFromDescriptor(input: E2eFlowInput, descriptor: FlowDescriptor): FlowConfig {
        val settings = descriptor.settings
        val androidAppId = descriptor.variables["androidAppId"]
        val iOSAppId = descriptor.variables["iOSAppId"]
        val appId = descriptor.variables["appId"]
        // Only non-blank androidAppId and iOSAppId add platforms, and appId never does, so setting
        // only iOSAppId gives [IOS] and setting neither gives an empty list.
        val platforms = buildList {
            if (!androidAppId.isNullOrBlank()) add(Platform.ANDROID)
            if (!iOSAppId.isNullOrBlank()) add(Platform.IOS)
        }
        return FlowConfig(
            flowId = input.id,
            flowName = input.name,
            source = input.sourcePath,
            unitPath = input.unitPath,
            appId = appId,
            androidAppId = androidAppId,
            iOSAppId = iOSAppId,
            timeoutMs = settings.timeoutMs,
            retries = settings.retries,
            screenshotOnFailure = settings.screenshotOnFailure,
            recordVideo = settings.recordVideo,
            locale = settings.locale,
            platforms = platforms,
        )
    }

    private companion object
}
