/*
 * Looks up command descriptors by name from SpecFactory and exposes the shared common options.
 */
package dsl

/** The commands' descriptors by command name, and the options every command takes. */
object RuleSpecs {
    /**
     * Built on first use from SpecFactory.allCommands. With duplicate names, associate keeps the
     * last descriptor.
     */
    private val byName: Map<String, CommandDescriptor> by lazy {
        SpecFactory.allCommands.associate { it.name to it.info }
    }

    /** The options every command accepts (optional, retryOnFail). */
    val all: List<ParamDescriptor> get() = ParamCatalog.COMMON_PARAMS

    fun find(name: String): CommandDescriptor? = byName[name]

    /**
     * Same lookup as find, under another name.
     */
    fun specFor(name: String): CommandDescriptor? = find(name)

    fun lookup(name: String): CommandDescriptor? = find(name)
}
