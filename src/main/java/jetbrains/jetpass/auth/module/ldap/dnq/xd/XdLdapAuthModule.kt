/*
 * Persisted LDAP authentication module. It stores the search filter, the DN format, the names of
 * the attributes to map, the bind-user credentials and the referral flag. Before each flush it
 * checks the bind-user credentials and the user-id attribute. For ldaps URLs it builds an SSL
 * context, and it creates the password authentication handler from services looked up in Spring.
 * It also turns LDAP user details to and from JSON with the matching serializer and deserializer.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.xd

import javax.net.ssl.SSLContext
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.serialization.deserialize as deserializeUserDetails
import jetbrains.jetpass.auth.module.dnq.serialization.serialize as serializeUserDetails
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapClientFactory
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapPasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.ldap.dnq.serialization.LdapUserDetailsDeserializer
import jetbrains.jetpass.auth.module.ldap.dnq.serialization.LdapUserDetailsSerializer
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * File-level Spring bean delegates, shared by every XdLdapAuthModule instance rather than held per
 * entity.
 */
private val daoContainer by SpringUtils.bean<JetPassDAOContainer>()
private val sslContextFactory by SpringUtils.bean<SSLContextFactory>()
private val ldapClientFactory by SpringUtils.bean<LdapClientFactory>()
private val jetPass by SpringUtils.bean<JetPassMainApp>()

class XdLdapAuthModule(entity: Entity) : XdExternalPasswordAuthModule(entity) {

    var filter by xdStringProp(trimmed = true)
    var formatDN by xdStringProp(trimmed = true)

    var fullNameAttributeName by xdStringProp()
    // Being required does not rule out an empty string, so beforeFlush rejects an empty value
    // separately.
    var userIdAttributeName by xdRequiredStringProp(false, true)
    var emailAttributeName by xdStringProp()
    var jabberAttributeName by xdStringProp()
    var vcsNameAttributeName by xdStringProp()

    var useBindUser by xdBooleanProp()
    // requireIf makes the login and password mandatory only while useBindUser is true.
    var bindUserLogin by xdStringProp {
        requireIf { useBindUser }
    }
    var bindUserPassword by xdStringProp {
        requireIf { useBindUser }
    }

    var referralIgnored by xdBooleanProp()

    companion object : XdUUIDObjectNaturalEntityType<XdLdapAuthModule>("LdapAuthSetting") {

        val LDAPS_PROTOCOL = "ldaps://"

        // Creates a module with stock LDAP defaults; both timeouts get 10 * 1_000 = 10000.
        fun new(name: String? = null, url: String? = null): XdLdapAuthModule = new {
            init(name, url)
            formatDN = "uid=%u,ou=People"
            filter = "uid=%u"
            fullNameAttributeName = "displayName"
            userIdAttributeName = "uid"
            emailAttributeName = "mail"

            connectionTimeout = 10 * 1_000
            readTimeout = 10 * 1_000
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // check secret and login are set if 'useBindUser' is true
        if (hasChanges(XdLdapAuthModule::useBindUser) && useBindUser) {
            if (bindUserLogin == null) {
                throw NullPropertyException(entity as TransientEntity, XdLdapAuthModule::bindUserLogin.getDBName())
            }
            if (bindUserPassword == null) {
                throw NullPropertyException(entity as TransientEntity, XdLdapAuthModule::bindUserPassword.getDBName())
            }
        }

        // check UserIdAttribute
        if (hasChanges(XdLdapAuthModule::userIdAttributeName)) {
            // The error names the matching LdapAuthModule field, taken from the getter name
            // through getStrippedName, not the name of the database property.
            if (userIdAttributeName.isEmpty()) {
                throw EmptyFieldException(LdapAuthModule::class.simpleName, getStrippedName(LdapAuthModule::getUserIdAttributeName))
            }
        }

    }

    override val type = "LDAP"

    @get:JvmName("getSSLContext")
    val sslContext: SSLContext?
        get() = url
                .takeIf { it.startsWith(LDAPS_PROTOCOL, true) }
                ?.let { sslContextFactory.getSSLContext(key) }

    // Builds a new handler on each call, passing the main app's current useOldLdapUserIdScheme
    // setting.
    override fun getAuthenticationHandler(): LdapPasswordAuthenticationHandler {
        return LdapPasswordAuthenticationHandler(
                this,
                ldapClientFactory,
                daoContainer,
                jetPass.auth.useOldLdapUserIdScheme
        )
    }

    override fun serialize(userDetails: UserDetails): String? {
        // Any other UserDetails type causes an IllegalArgumentException naming LdapUserDetails.
        require(userDetails is LdapUserDetails) {
            "Argument must be of type ${LdapUserDetails::class.java.simpleName}"
        }
        return serializeUserDetails(LdapUserDetailsSerializer(), userDetails)
    }

    // A null string returns null without touching the DAO. Otherwise this entity is wrapped as its
    // API module and cast to LdapAuthModule, which the deserializer's constructor takes, and
    // "LDAP" is passed along with the JSON.
    override fun deserialize(jsonUserDetails: String?): UserDetails? =
        jsonUserDetails?.let {
            daoContainer
                .jetPassAuthModuleDAO
                .wrapEntity(entity.toXd<XdAuthModule>())
                .let { module ->
                    deserializeUserDetails(LdapUserDetailsDeserializer(module as LdapAuthModule), it, "LDAP")
                }
        }
}
