package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/** Builds the catalogue's command records and gathers them from the per-category registries. */
object SpecFactory {

    /**
     * Every read returns the same list, built on the first read.
     */
    val allCommands: List<CommandSpec> get() = lazyCommands.value

    /** Built once, on first use, from the per-category registries. */
    private val lazyCommands = lazy {
        // Deferred because the registries' initializers call back into SpecFactory, so they are
        // first read only after this object is set up. Kotlin's default lazy is synchronized, so
        // concurrent first reads still build the list once.
        allSpecs()
    }

    /**
     * A null function yields a null factory, and a null call yields a null target.
     */
    fun createSpec(
        name: String,
        category: String,
        description: String,
        snippet: String,
        scalarHint: String? = null,
        params: List<ParamDescriptor> = emptyList(),
        groups: List<Set<String>> = emptyList(),
        otherKeys: String? = null,
        function: ((ValueSpec) -> E2eCommand)? = null,
        call: FlowNode? = null,
        doc: CommandDoc? = null,
        aliases: Map<String, String> = emptyMap(),
    ): CommandSpec =
        CommandSpec(
            info = CommandDescriptor(name, category, description, params, groups, snippet, scalarHint, otherKeys),
            factory = function?.let { fn -> CommandFactory { stat -> invokeFactory(fn, stat) } },
            target = call,
            doc = doc,
            aliases = aliases,
        )

    fun option(key: String, kind: String, desc: String, default: String? = null) =
        DsOptionDoc(key, kind, desc, default = default)

    /**
     * Takes the key from the OptionDef, so the documented option name always matches the parameter
     * key.
     */
    fun optionDoc(spec: OptionDef<*>, kind: String, desc: String, default: String? = null) =
        option(spec.key, kind, desc, default)

    private fun invokeFactory(fn: (ValueSpec) -> E2eCommand, stat: ValueSpec) = fn(stat)

    /** Turns a (name, source, selector) constructor into a parser that resolves the selector from the statement. */
    fun ((String, CommandSource, Selector) -> E2eCommand).toCommandFactory(): (ValueSpec) -> E2eCommand =
        { stat -> invokeFunction(this, stat) }

    /**
     * Name and kind pass through unchanged. The selector is parsed from the raw value and the
     * lookup, the same way parseAssertion does it.
     */
    private fun invokeFunction(fn: (String, CommandSource, Selector) -> E2eCommand, stat: ValueSpec) =
        fn(stat.name, stat.kind, DeviceParser.parseDevice(stat.rawValue, stat.lookup))

    /** The concatenation of the per-category registries, in this fixed order. */
    private fun allSpecs(): List<CommandSpec> = AppLifecycleCommands.catalog +
        GestureCommands.commands + AssertionCommands.commands + WaitCommands.commands +
        inputCommands + navigationCommands + DeviceCommands.commands +
        fileActions() + deviceActions() + FlowCommands.commands

    /**
     * LinkedHashSet keeps the argument order; a repeated key is kept once, at its first position.
     */
    fun keysOf(vararg specs: OptionDef<*>): Set<String> = specs.mapTo(LinkedHashSet()) { it.key }
}
