/*
 * Presents a stored LDAP user-details entity through the LdapUserDetails API. Each getter reads
 * one field of the wrapped entity inside legacyTransactional, so every read runs within a
 * transaction. The base class holds the entity as xd, together with the DAO container.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.dao

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassJabberContact
import jetbrains.jetpass.dnq.legacyTransactional

internal class JetPassLdapUserDetails(
    xdDetails: XdLdapUserDetails,
    daoContainer: JetPassDAOContainer
) : JetPassBaseUserDetails<XdLdapUserDetails>(xdDetails, daoContainer), LdapUserDetails {

    override fun getUserid(): String = legacyTransactional { xd.userId }

    override fun getFullName(): String? = legacyTransactional { xd.fullName }

    override fun getVCSName(): String? = legacyTransactional { xd.vcsName }

    /**
     * A missing jabber value yields null instead of a contact object.
     */
    override fun getJabber(): JetPassJabberContact? = legacyTransactional{ xd.jabber?.let { JetPassJabberContact(it) } }

    /**
     * The module setting is cast to XdLdapAuthModule, so the cast throws ClassCastException if the
     * setting has any other type.
     */
    fun getChangePasswordUrl(): String? = legacyTransactional { (xd.authSetting as XdLdapAuthModule).changePasswordURL }
}
