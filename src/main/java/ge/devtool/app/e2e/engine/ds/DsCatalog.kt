/*
 * Builds documentation records for commands, options and selectors from several registries and
 * exposes the registries' own lists under documentation names. Command docs merge three sources
 * into one name-sorted list, option docs come from every rule descriptor, and both are computed
 * once on first access through lazy delegates. The plain getters re-read their registry on every
 * access. All command and option entries go through the shared helpers for type wording and option
 * formatting.
 */
package ge.devtool.app.e2e.engine.ds

import dsl.ApiMember
import dsl.ArgumentResolver
import dsl.CommandCatalog
import dsl.CommandDescriptor
import dsl.CommandSpec
import dsl.CommandSpec2
import dsl.DsFormatter
import dsl.DsSwitch
import dsl.FlowCommandDocs
import dsl.Keywords
import dsl.ParamDescriptor
import dsl.ParsedOption
import dsl.RegistryTables
import dsl.RuleSpecs
import dsl.SelectorRole
import dsl.SelectorSpecs
import dsl.SpecFactory
import dsl.ValueType

/** Documentation views derived from the command, option and selector registries. */
object DsCatalog {

    // Commands
    val commands: List<DsCommandDoc> by lazy { buildCommands() }

    /**
     * Docs from handlers, from spec-factory commands and from the flow docs are concatenated and
     * sorted by name; repeated names are kept, and because sortedBy is stable they stay in source
     * order.
     */
    private fun buildCommands(): List<DsCommandDoc> {
        val fromHandlers = RegistryTables.handlers.map { (canonical, parsed) ->
            buildCommandDoc(canonical, parsed)
        }
        val fromSpecs = SpecFactory.allCommands
            .flatMap { spec -> buildCommandDocs(spec) }
        return (fromHandlers + fromSpecs + FlowCommandDocs.commands)
            .sortedBy { it.name }
    }

    /**
     * The descriptor is looked up by the parsed option's own name, not by the canonical key passed
     * in. A missing descriptor leaves category "Other", an empty description and an empty example.
     */
    private fun buildCommandDoc(name: String, spec: ParsedOption): DsCommandDoc {
        val entry = RuleSpecs.lookup(spec.name)
        val argHint: String? = when (spec.kind) {
            SelectorRole.NONE -> null
            SelectorRole.SELECTOR -> "element"
            SelectorRole.TARGET -> "element or point(x, y)"
            // For a value subject the hint falls back from the matching parameter's description to
            // the descriptor's scalar hint, then to the literal "value".
            SelectorRole.VALUE -> {
                val param = spec.value?.let { entry?.findParam(it) }
                param?.description ?: entry?.scalarHint ?: "value"
            }
        }
        // Keys listed in optionNames are documented as element options with only a note; every
        // other key gets full type, default and allowed-value details.
        val options = spec.params.map { (key, pname) ->
            val param = entry?.findParam(pname)
            if (key in spec.optionNames) {
                DsOptionDoc(key, "element", param?.description ?: "")
            } else {
                buildOptionDoc(key, param)
            }
        }
        val arg = if (spec.kind == SelectorRole.VALUE) {
            spec.value?.let { entry?.findParam(it) }
        } else {
            null
        }
        val example = describeSpec(entry)
        val aliases = ArgumentResolver.namesFor(name)
        // Maps the default back to the key whose parameter name equals it, e.g. params {"fast" to
        // "speed"} with default "speed" gives "fast". If no key matches, the raw default is used.
        val defaultKey = spec.defaultValue?.let { dv ->
            spec.params.entries.firstOrNull { it.value == dv }?.key ?: dv
        }
        // The subject type is filled only for Int, Number and DurationMs arguments; other types
        // leave it null.
        return DsCommandDoc(
            name = name,
            category = entry?.category ?: "Other",
            description = entry?.description ?: "",
            subject = argHint,
            options = options,
            example = example,
            subjectValues = (arg?.allowedValues ?: emptyList()).map { it.lowercase() },
            subjectNames = aliases,
            pointTargets = spec.isNamedValueOption,
            subjectOptional = spec.optional,
            secondValue = defaultKey,
            subjectType = arg?.type?.takeIf { it in numericTypes }?.let { describeType(it) },
        )
    }

    private fun buildCommandDocs(spec: CommandSpec): List<DsCommandDoc> {
        // A list doc exists only when the spec carries a doc, and its description falls back to
        // the spec info's description.
        val listDoc = spec.doc?.let { doc ->
            DsCommandDoc(
                name = doc.name,
                category = spec.info.category,
                description = doc.description ?: spec.info.description,
                subject = doc.argumentHint,
                options = doc.options,
                example = doc.example,
                subjectNames = ArgumentResolver.namesFor(doc.name),
            )
        }

        // Only switches whose on is set get the extra true/false entry, so a spec yields zero,
        // one or two docs.
        val boolSwitch = (spec.target as? DsSwitch)?.takeIf { it.on }

        val switchDoc = boolSwitch?.let { bn ->
            DsCommandDoc(
                name = bn.name,
                category = spec.info.category,
                description = "true: ${spec.info.description}; false: the opposite",
                subject = "true or false",
                options = emptyList(),
                example = "${bn.name}(false)",
                subjectNames = ArgumentResolver.namesFor(bn.name),
            )
        }

        return listOfNotNull(listDoc, switchDoc)
    }

    /**
     * A null descriptor yields type "value", an empty note, not required, no default and no
     * allowed values.
     */
    fun buildOptionDoc(name: String, entry: ParamDescriptor?): DsOptionDoc {
        val vt = entry?.type
        val type = describeType(vt)
        val note = entry?.description ?: ""
        val required = entry?.required ?: false
        val default = entry?.default?.let { d ->
            val display = if (vt == ValueType.DurationMs) {
                d.toLongOrNull()?.let { DsFormatter.formatMillis(it) } ?: d
            } else {
                d
            }
            // Enum defaults and allowed values are lowercased to match how they are shown
            // elsewhere.
            if (vt == ValueType.Enum) display.lowercase() else display
        }
        val opts = entry?.allowedValues?.map { it.lowercase() } ?: emptyList()
        return DsOptionDoc(name, type, note, required, default, opts)
    }

    /**
     * The when is exhaustive over ValueType plus null; Commands and a missing type share the
     * wording "value".
     */
    private fun describeType(type: ValueType?) = when (type) {
        ValueType.String -> "text"
        ValueType.Int -> "whole number"
        ValueType.Number -> "number"
        ValueType.Bool -> "true or false"
        ValueType.Enum -> "word"
        ValueType.Selector -> "element"
        ValueType.DurationMs -> "duration (500ms, 10s)"
        ValueType.Map -> "args(name = value, …)"
        ValueType.List -> "list"
        ValueType.Commands, null -> "value"
    }

    fun describeSpec(entry: CommandDescriptor?) = entry?.snippet ?: ""

    // Options
    val commonOptions: List<DsOptionDoc> by lazy { buildCommonOptions() }

    private fun buildCommonOptions(): List<DsOptionDoc> {
        // Each rule descriptor becomes an option doc under its own name.
        return RuleSpecs.all.map { entry -> buildOptionDoc(entry.name, entry) }
    }

    // Extra names
    val extraNames: List<CommandSpec2> by lazy { buildExtraNames() }

    private fun buildExtraNames(): List<CommandSpec2> {
        return CommandCatalog.definitions.map { d -> d.doc }
    }

    /**
     * These getters do not cache; each access returns whatever the registry holds at that moment.
     */
    val selectorSpecs: List<ApiMember> get() = SelectorSpecs.specs

    val aliasMap: Map<String, String> get() = RegistryTables.aliasLookup

    val targetNames: Set<String> get() = Keywords.INSTANCE.coreKeywords

    val valueNames: Set<String> get() = Keywords.INSTANCE.keywords

    val listCommands: List<CommandSpec2> get() = CommandCatalog.dataNames

    val builtinCommands: List<CommandSpec2> get() = CommandCatalog.commands

    val specialNames: Set<String> get() = CommandCatalog.elementNames

    val groupCommands: List<CommandSpec2> get() = CommandCatalog.fileCommands

    val extraCommands: List<CommandSpec2> get() = CommandCatalog.fileOperations

    /** Every name in the doc lists above, with its doc; a later list wins on a repeated name. */
    val docsByName: Map<String, CommandSpec2>
        get() = (builtinCommands + listCommands + groupCommands + extraCommands + extraNames).associateBy { it.name }

    val selectorFunctions: List<Pair<String, String>> get() {
        // Member functions get a leading dot, so a member named "text" with an empty signature is
        // listed as ".text()", paired with its return type.
        return SelectorSpecs.specs.map { api ->
            val sig = (if (api.isMember) "." else "") +
                "${api.name}(${api.signature})"
            Pair(sig, api.returnType)
        }
    }

    /**
     * Limits which argument types produce a subject type in buildCommandDoc.
     */
    private val numericTypes: Set<ValueType> =
        setOf(ValueType.Int, ValueType.Number, ValueType.DurationMs)
}
