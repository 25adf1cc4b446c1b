// Stand-in for the host's user-details DAO types.
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlin.reflect.KClass
import kotlinx.dnq.XdEntityType

abstract class JetPassBaseUserDetails<XD : XdBaseUserDetails>(val xd: XD, val container: JetPassDAOContainer) : UserDetails {
    override fun getAuthModule(): AuthModule? =
        legacyTransactional { xd.authSetting?.let { container.jetPassAuthModuleDAO.wrapEntity(it) } }

    override fun getEmail(): EmailContact? = legacyTransactional { xd.email?.let { EmailContactImpl(it, xd.emailVerified) } }
}

interface UserDetailsSerializer<API : UserDetails, XD : XdBaseUserDetails> {
    val entityType: XdEntityType<XD>
    val apiType: KClass<API>

    fun createEntity(item: API, setting: XdAuthModule?): XD

    fun updateEntity(xd: XD, item: API)

    fun wrapEntity(xd: XD): API

    fun resolveUserDetails(item: API): API?

    fun XD.toItem(): API = wrapEntity(this)
}
