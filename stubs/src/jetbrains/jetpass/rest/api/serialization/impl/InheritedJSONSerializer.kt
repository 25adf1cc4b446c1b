// Stand-in for the host's REST serializer: copies the fields selected by default from an API object to its JSON class.
package jetbrains.jetpass.rest.api.serialization.impl

import kotlin.reflect.KFunction

class InheritedJSONSerializer<API : Any, JSON : Any>(val apiClass: Class<API>, val jsonClass: Class<JSON>) {
    private val defaultFields = ArrayList<String>()

    fun selectByDefault(setter: KFunction<*>) {
        defaultFields += setter.name.removePrefix("set")
    }

    fun serialize(item: API): JSON = jsonClass.getConstructor().newInstance().also { json ->
        for (field in defaultFields) {
            val getter = apiClass.methods.first { it.name == "get$field" || it.name == "is$field" }
            jsonClass.methods.first { it.name == "set$field" }.invoke(json, getter.invoke(item))
        }
    }
}
