/*
 * Checks that substituteCommand fills ${user} from the variables, while each
 * placeholderHoldCharacter comes back as a literal '$' and every other field of the
 * LaunchAppCommand stays unchanged.
 */
package model

import dsl.LaunchAppCommand
import dsl.placeholderHoldCharacter
import dsl.substituteCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SubstitutionTest {

    @Test
    fun `variables are filled in and a held dollar comes back as a literal one`() {
        val hold = placeholderHoldCharacter
        // keepFiles is left alone by resolveCommand, so only the JSON round trip restores its '$'.
        val command = LaunchAppCommand(
            "cmd-1",
            appId = "com.shop",
            arguments = mapOf("user" to "\${user}", "note" to "${hold}{user}"),
            keepFiles = listOf("price${hold}5.txt"),
        )
        val result = substituteCommand(command, mapOf("user" to "ann"), isFlow = true) as LaunchAppCommand
        // The held form is restored as a literal "${user}" and is not replaced with "ann".
        assertEquals(mapOf("user" to "ann", "note" to "\${user}"), result.arguments)
        assertEquals(listOf("price\$5.txt"), result.keepFiles)
        // Copying only the two changed fields into the input and comparing shows that nothing else
        // was touched.
        assertEquals(command.copy(arguments = result.arguments, keepFiles = result.keepFiles), result)
    }
}
