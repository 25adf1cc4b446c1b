// Stand-in for the host's event mapping: which stored property each API getter reports, and which are secret.
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class FieldMapping(val getter: String, val secret: Boolean)

class TypeDescriptor(val entityType: XdEntityType<*>, val apiClass: KClass<*>, val fields: Map<String, FieldMapping>)

class TypeDescriptorBuilder<XD : XdEntity, API : Any> {
    val fields = LinkedHashMap<String, FieldMapping>()

    fun map(property: KProperty1<in XD, *>, getter: KFunction<*>) {
        fields[property.name] = FieldMapping(getter.name, false)
    }

    fun mapSecret(property: KProperty1<in XD, *>, getter: KFunction<*>) {
        fields[property.name] = FieldMapping(getter.name, true)
    }
}

fun <XD : XdEntity, API : Any> buildTypeDescriptor(type: XdEntityType<XD>, apiClass: KClass<API>, build: TypeDescriptorBuilder<XD, API>.() -> Unit) =
    TypeDescriptor(type, apiClass, TypeDescriptorBuilder<XD, API>().apply(build).fields)

fun <XD : XdExternalPasswordAuthModule, API : ExternalPasswordAuthModule> TypeDescriptorBuilder<XD, API>.mapExternalPasswordModule() {
    map(XdAuthModule::name, ExternalPasswordAuthModule::getName)
    map(XdAuthModule::url, ExternalPasswordAuthModule::getServerUrl)
}

fun <XD : XdBaseUserDetails, API : UserDetails> TypeDescriptorBuilder<XD, API>.mapUserDetails() {
    map(XdBaseUserDetails::email, UserDetails::getEmail)
    map(XdBaseUserDetails::authSetting, UserDetails::getAuthModule)
}
