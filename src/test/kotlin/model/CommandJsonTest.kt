/*
 * Builds a sample JSON object for every command subclass registered in commandSerializers and
 * decodes it. It checks that encoding and decoding again gives an equal command. It also checks
 * that substituteCommand, run with no variables, turns each placeholderHoldCharacter back into a
 * literal '$'. registeredCommands collects the subclasses and their descriptors through dumpTo.
 * sample and fields walk each descriptor recursively to fill every kind of value.
 */
package model

import dsl.RetryCommand
import dsl.ConditionNode
import dsl.ForEachCommand
import dsl.IfBlock
import dsl.commandSerializers
import dsl.placeholderHoldCharacter
import dsl.substituteCommand
import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModuleCollector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.reflect.KClass

class CommandJsonTest {
    /**
     * With encodeDefaults off, fields left at their defaults are dropped from the tree, so the
     * test compares decoded commands rather than JSON.
     */
    private val json = Json { encodeDefaults = false; serializersModule = commandSerializers }
    /**
     * These commands get only the round-trip check, not the substitution check.
     */
    private val blocks = setOf(RetryCommand::class, ForEachCommand::class, ConditionNode::class, IfBlock::class)

    @Test
    fun `every registered command survives the JSON round trip of substitution`() {
        val registered = registeredCommands()
        // A lower count means dumpTo reached too few registrations for the loop to mean much.
        assertTrue(registered.size >= 80, "only ${registered.size} commands registered")
        for ((kClass, descriptor) in registered) {
            // Every field is filled, strings hold the hold character, block bodies hold a command.
            val command = json.decodeFromJsonElement(E2eCommand.serializer(), sample(descriptor, placeholderHoldCharacter, 0))
            val tree = json.encodeToJsonElement(E2eCommand.serializer(), command)
            assertEquals(command, json.decodeFromJsonElement(E2eCommand.serializer(), tree), descriptor.serialName)
            if (kClass in blocks) continue
            // The same sample built with '$' in place of the hold character is the expected result
            // of substitution.
            val expected = json.decodeFromJsonElement(E2eCommand.serializer(), sample(descriptor, '$', 0))
            assertEquals(expected, substituteCommand(command, emptyMap(), isFlow = true), descriptor.serialName)
        }
    }

    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    private fun registeredCommands(): Map<KClass<*>, SerialDescriptor> {
        val found = linkedMapOf<KClass<*>, SerialDescriptor>()
        // Only polymorphic subclass registrations are recorded; contextual and default providers
        // are ignored, and a class registered twice keeps its last descriptor.
        commandSerializers.dumpTo(object : SerializersModuleCollector {
            override fun <T : Any> contextual(kClass: KClass<T>, provider: (List<KSerializer<*>>) -> KSerializer<*>) = Unit
            override fun <Base : Any, Sub : Base> polymorphic(baseClass: KClass<Base>, actualClass: KClass<Sub>, actualSerializer: KSerializer<Sub>) {
                found[actualClass] = actualSerializer.descriptor
            }
            override fun <Base : Any> polymorphicDefaultSerializer(baseClass: KClass<Base>, defaultSerializerProvider: (Base) -> SerializationStrategy<Base>?) = Unit
            override fun <Base : Any> polymorphicDefaultDeserializer(baseClass: KClass<Base>, defaultDeserializerProvider: (String?) -> DeserializationStrategy<Base>?) = Unit
        })
        return found
    }

    /** A JSON value for [d]: every field at the top two levels, only the required ones deeper. */
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    private fun sample(d: SerialDescriptor, dollar: Char, depth: Int): JsonElement = when (d.kind) {
        // The character sits inside the string, so substitution has to find it in the middle of
        // the text.
        PrimitiveKind.STRING -> JsonPrimitive("a${dollar}b")
        PrimitiveKind.BOOLEAN -> JsonPrimitive(true)
        PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> JsonPrimitive(1.5)
        is PrimitiveKind -> JsonPrimitive(7)
        // The last declared constant is chosen, so values past the first are covered too.
        SerialKind.ENUM -> JsonPrimitive(d.getElementName(d.elementsCount - 1))
        StructureKind.LIST -> JsonArray(listOf(sample(d.getElementDescriptor(0), dollar, depth + 1)))
        // The key also holds the character, so map keys are checked along with the values; element
        // 1 of a map descriptor describes its values.
        StructureKind.MAP -> JsonObject(mapOf("k$dollar" to sample(d.getElementDescriptor(1), dollar, depth + 1)))
        // A nested command, such as a block body, becomes a minimal "back" command whose commandId
        // holds the character.
        PolymorphicKind.OPEN -> JsonObject(mapOf("type" to JsonPrimitive("back"), "commandId" to JsonPrimitive("c${dollar}1")))
        PolymorphicKind.SEALED -> {
            // The subclass with the fewest nested objects, so that recursive types end.
            val sub = d.getElementDescriptor(1).let { subs -> (0 until subs.elementsCount).map(subs::getElementDescriptor) }
                .minBy { s -> (0 until s.elementsCount).count { s.getElementDescriptor(it).kind !is PrimitiveKind } }
            JsonObject(mapOf("type" to JsonPrimitive(sub.serialName)) + fields(sub, dollar, depth))
        }
        else -> JsonObject(fields(d, dollar, depth) + (if (depth == 0) mapOf("type" to JsonPrimitive(d.serialName)) else emptyMap()))
    }

    /**
     * The command is at depth 0 and its nested objects at depth 1, and both get every field. From
     * depth 2 on, optional fields are left out, which keeps the sample small. commandType is never
     * filled.
     */
    private fun fields(d: SerialDescriptor, dollar: Char, depth: Int): Map<String, JsonElement> =
        (0 until d.elementsCount).filter { d.getElementName(it) != "commandType" && (depth < 2 || !d.isElementOptional(it)) }
            .associate { d.getElementName(it) to sample(d.getElementDescriptor(it), dollar, depth + 1) }
}
