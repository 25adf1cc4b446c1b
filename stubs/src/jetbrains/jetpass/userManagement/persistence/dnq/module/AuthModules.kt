// Stand-in for the host's stored auth modules.
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdAuthModule(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var url by xdRequiredStringProp()
    var key by xdStringProp()
    var connectionTimeout by xdIntProp()
    var readTimeout by xdIntProp()
    abstract val type: String

    fun init(name: String?, url: String?) {
        this.name = name
        url?.let { this.url = it }
    }

    abstract fun serialize(userDetails: UserDetails): String?

    abstract fun deserialize(jsonUserDetails: String?): UserDetails?
}

abstract class XdExternalPasswordAuthModule(entity: Entity) : XdAuthModule(entity) {
    var changePasswordURL by xdStringProp()

    abstract fun getAuthenticationHandler(): PasswordAuthenticationHandler<*>
}
