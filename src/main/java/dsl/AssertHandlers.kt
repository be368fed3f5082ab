/*
 * Both handlers work on ctx.variables. assertThat only reads them and signals failure by throwing.
 * The val step computes every value before it writes any of them back.
 */
package dsl

/** The steps that work on the flow's values: assertThat and `val name = …`. */
internal object AssertHandlers {
    fun execute(command: AssertThatCommand, ctx: ExecutionContext): DispatchResult {
        // A missing tolerance becomes 0.0, so numbers must match exactly.
        val outcome = ExpressionEvaluator.evaluate(command.expression, ctx.variables, command.tolerance ?: 0.0)
        if (!outcome.holds) {
            // The message prints the expression back in DS form and adds outcome.shown.
            throw AssertionError("assertThat(${ExpressionPrinter.print(command.expression)}) does not hold: ${outcome.shown}")
        }
        return ResultFactory.emptyResult
    }

    /** Each value is worked out with the variables as they are before this step. */
    fun execute(command: FindAllCommand, ctx: ExecutionContext): DispatchResult {
        // displayText keeps only the text form, so every stored variable is a string.
        val values = command.values.mapValues { (_, value) ->
            ExpressionEvaluator.operand(value, ctx.variables).displayText
        }
        // putAll overwrites variables that already have these names.
        ctx.variables.putAll(values)
        return ResultFactory.emptyResult
    }
}
