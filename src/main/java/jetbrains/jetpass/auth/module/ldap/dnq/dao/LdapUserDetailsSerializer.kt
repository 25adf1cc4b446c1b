/*
 * Converts between LdapUserDetails API objects and stored XdLdapUserDetails entities for the LDAP
 * auth module. createEntity builds a new entity tied to an LDAP auth module, and updateEntity
 * copies only the item's non-null fields onto an existing one. wrapEntity exposes an entity as the
 * API type. resolveUserDetails finds the stored details that match an item's auth module and user
 * id.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.dao

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlin.reflect.KClass

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class LdapUserDetailsSerializer: UserDetailsSerializer<LdapUserDetails, XdLdapUserDetails> {
    /**
     * Spring sets this after construction, and wrapEntity passes it to every wrapper it builds.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType: XdLdapUserDetails.Companion = XdLdapUserDetails
    override val apiType: KClass<LdapUserDetails> = LdapUserDetails::class

    override fun createEntity(item: LdapUserDetails, setting: XdAuthModule?): XdLdapUserDetails {
        val userId = item.userid
        // A null or empty user id is rejected before any entity is created.
        if (userId == null || userId.isEmpty()) {
            throw EmptyFieldException(LdapUserDetails::class.java.simpleName, "userId")
        }
        // A null setting and a setting that is not an LDAP auth module both end in
        // ItemNotFoundException.
        val authModule = setting as? XdLdapAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdLdapUserDetails.new(
            userID = userId,
            email = item.email,
            fullName = item.fullName,
            authModule = authModule
        )
    }

    /**
     * Null fields in the item leave the entity unchanged, so a partial item acts as a patch.
     */
    override fun updateEntity(xd: XdLdapUserDetails, item: LdapUserDetails) {
        item.userid?.let {
            // The user id is written only when it is unset or different from the new value.
            if (!xd.isDefined(XdLdapUserDetails::userId) || it != xd.userId) {
                xd.userId = it
            }
        }

        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
        item.jabber?.let { xd.updateJabber(it.jabber, it.isVerified) }

        item.vcsName?.let {
            if (!xd.isDefined(XdLdapUserDetails::vcsName) || it != xd.vcsName) {
                // An empty vcsName clears the stored value: "" stores null, while "dev1" stores
                // "dev1".
                xd.vcsName = it.takeUnless { name -> name.isEmpty() }
            }
        }

        // A non-empty vcsName is also added to the linked user's VCS names, but only when a user
        // is linked; findOrCreate reuses an existing record for a repeated name.
        if (xd.isDefined(XdLdapUserDetails::user)) {
            item.vcsName?.let {
                if (it.isNotEmpty()) {
                    xd.user.vcsUserNames.add(XdVCSUserName.findOrCreate(xd.user, it))
                }
            }
        }
    }

    override fun wrapEntity(xd: XdLdapUserDetails): LdapUserDetails = JetPassLdapUserDetails(xd, daoContainer)

    /**
     * Returns null when the auth module does not resolve to an LDAP module, or when no entity
     * matches both the userId and that module.
     */
    override fun resolveUserDetails(item: LdapUserDetails): LdapUserDetails? = legacyTransactional {
        val authModule = ExternalAuthModuleProvider.resolveAuthModule(
            external = item.authModule,
            to = XdLdapAuthModule
        )
        authModule?.let {
            XdLdapUserDetails.query((XdLdapUserDetails::userId eq item.userid) and
                    (XdLdapUserDetails::authSetting eq it))
                .firstOrNull()
                ?.toItem()
        }
    }
}
