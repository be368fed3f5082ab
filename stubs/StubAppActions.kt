// Stand-in for the app-action dispatcher of the app under test: each action answers with its own
// args, stored as variables, and every call is printed.
package stubs

import dsl.AppActionDispatcher

class StubAppActions(private val log: (String) -> Unit = ::println) : AppActionDispatcher {
    override fun dispatch(name: String, args: Map<String, String>, timeoutMs: Long): Map<String, String> {
        log("appAction: $name $args (timeout ${timeoutMs} ms)")
        return args
    }
}
