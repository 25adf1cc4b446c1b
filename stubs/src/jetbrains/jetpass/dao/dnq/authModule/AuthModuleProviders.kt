// Stand-in for the host's auth-module providers and their API objects.
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.ExternalPasswordAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

abstract class ExternalPasswordAuthModuleProvider<API : ExternalPasswordAuthModule, XD : XdExternalPasswordAuthModule, D : UserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var container: JetPassDAOContainer

    abstract val apiType: Class<API>
    abstract val entityType: XdEntityType<XD>

    abstract fun createEntity(item: API): XD

    abstract fun wrapEntity(xd: XD): API

    /** The fields all such modules share; a null field keeps the stored value. */
    open fun updateEntity(xd: XD, item: API) {
        item.name?.let { xd.name = it }
        item.serverUrl?.let { xd.url = it }
    }

    abstract fun setupNewUser(user: XdUser, detail: D)

    abstract fun getNewUserLogin(detail: D): String?
}

object ExternalAuthModuleProvider {
    /** The stored module of the given type that the API object names, or null. */
    fun <T : XdAuthModule> resolveAuthModule(external: AuthModule?, to: XdEntityType<T>): T? =
        external?.name?.let { name -> to.all().asSequence().firstOrNull { it.name == name } }
}

open class JetPassExternalPasswordAuthModule<XD : XdExternalPasswordAuthModule>(val xd: XD, val container: JetPassDAOContainer) :
    ExternalPasswordAuthModule {
    override fun getName(): String? = legacyTransactional { xd.name }

    override fun getServerUrl(): String? = legacyTransactional { xd.url }
}
