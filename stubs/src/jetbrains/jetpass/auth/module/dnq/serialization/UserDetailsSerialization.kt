// Stand-in for the host's user-details serialization: details to a JSON object and back, with Jackson.
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.StringWriter
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.JabberContact

object UserDetailsFields {
    const val USER_ID = "userId"
    const val FULL_NAME = "fullName"
    const val JABBER = "jabber"
    const val VCS_NAME = "vcsName"
}

abstract class UserDetailsSerializerBase<T : UserDetails>(val detailsClass: Class<T>) {
    abstract fun writeModuleSpecificInfo(jgen: JsonGenerator, details: T)
}

abstract class UserDetailsDeserializerBase<I : UserDetails, M>(val detailsClass: Class<I>, val authModule: M) {
    abstract fun createUserDetailsImpl(): I

    abstract fun readModuleSpecificInfo(node: JsonNode, details: I)
}

fun <T : UserDetails> serialize(serializer: UserDetailsSerializerBase<T>, details: T): String {
    val out = StringWriter()
    ObjectMapper().createGenerator(out).use {
        it.writeStartObject()
        serializer.writeModuleSpecificInfo(it, details)
        it.writeEndObject()
    }
    return out.toString()
}

fun <I : UserDetails> deserialize(deserializer: UserDetailsDeserializerBase<I, *>, json: String, type: String): I {
    val node = ObjectMapper().readTree(json)
    require(node.isObject) { "$type user details must be a JSON object" }
    return deserializer.createUserDetailsImpl().also { deserializer.readModuleSpecificInfo(node, it) }
}

fun JsonNode.getText(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()

fun JsonNode.getObject(field: String): JsonNode? = get(field)?.takeIf { it.isObject }

private fun JsonGenerator.writeText(field: String, value: String?) {
    if (value != null) writeStringField(field, value)
}

fun JsonGenerator.writeUserId(userId: String?) = writeText(UserDetailsFields.USER_ID, userId)

fun JsonGenerator.writeFullName(fullName: String?) = writeText(UserDetailsFields.FULL_NAME, fullName)

fun JsonGenerator.writeVCSName(vcsName: String?) = writeText(UserDetailsFields.VCS_NAME, vcsName)

fun JsonGenerator.writeJabber(jabber: JabberContact?) {
    if (jabber == null) return
    writeObjectFieldStart(UserDetailsFields.JABBER)
    writeText(UserDetailsFields.JABBER, jabber.jabber)
    writeEndObject()
}
