/*
 * Bundles the tokens, comment ranges, diagnostics and lowered commands produced by one analysis.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

data class DsAnalysisResult(
    val tokens: List<DsTokenInfo>,
    val comments: List<IntRange>,
    val diagnostics: List<DsDiagnostic>,
    val commands: List<E2eCommand>,
)
