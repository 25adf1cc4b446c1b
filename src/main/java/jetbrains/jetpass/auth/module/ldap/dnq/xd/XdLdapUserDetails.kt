/*
 * Persisted LDAP user details: a required user id, an optional full name and VCS name, and an
 * optional link to a Jabber contact that is cleared when the contact is deleted. The destructor
 * decides whether the linked contact is deleted or kept for the user's profile.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

import kotlinx.dnq.toXd
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdLdapUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdLdapUserDetails>("LdapUserDetails") {
        /**
         * Only userId and fullName are set here; vcsName and jabber start out unset.
         */
        fun new(userID: String, email: EmailContact?, fullName: String?, authModule: XdLdapAuthModule?) = XdLdapUserDetails.new {
            init(authModule, email, true)
            userId = userID
            this.fullName = fullName
        }
    }

    var userId by xdRequiredStringProp(false, true)
    var fullName by xdStringProp(true)
    var vcsName by xdStringProp(true)
    override var jabber by xdLink0_1(XdJabberContact, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Exposes the Jabber link as a raw Entity, and assigning null clears the link.
     */
    var jabberContact: Entity?
        get() = jabber?.entity
        set(value) {
            jabber = value?.toXd()
        }

    override fun destructor() {
        // The check compares references. When the profile holds the same contact object, the
        // contact is kept and only its details back-link is cleared; otherwise the contact is
        // deleted.
        if (user.profile.jabber !== jabber) {
            jabber?.delete()
        } else {
            jabber?.details = null
        }
    }
}
