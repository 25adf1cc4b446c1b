// Stand-in for the host's DAO container, the Spring bean "daoContainer".
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.authModule.ExternalPasswordAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlinx.dnq.util.entityType
import org.springframework.beans.factory.annotation.Autowired

class JetPassDAOContainer {
    @Autowired
    lateinit var providers: List<ExternalPasswordAuthModuleProvider<*, *, *>>

    val jetPassAuthModuleDAO = AuthModuleDAO()
    val jetPassUserDAO = UserDAO()

    inner class AuthModuleDAO {
        /** The module's API object, from the provider registered for its entity type. */
        @Suppress("UNCHECKED_CAST")
        fun wrapEntity(xd: XdAuthModule): AuthModule =
            (providers.first { it.entityType == xd.javaClass.entityType } as ExternalPasswordAuthModuleProvider<*, XdExternalPasswordAuthModule, *>)
                .wrapEntity(xd as XdExternalPasswordAuthModule)
    }

    class UserDAO {
        val security = Security()
    }

    /** Stands in for the host's sign-in rights: no one may read all users unless this is set. */
    class Security {
        var readAll = false

        fun canReadAll() = readAll
    }
}
