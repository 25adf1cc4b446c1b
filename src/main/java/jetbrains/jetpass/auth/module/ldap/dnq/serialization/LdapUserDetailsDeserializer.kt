/*
 * Reads the LDAP-specific part of stored user details from a Jackson JSON tree into a fresh
 * LdapUserDetailsImpl. It does this by overriding the two hooks of UserDetailsDeserializerBase:
 * one creates the empty object, the other fills in the user id, full name, Jabber contact and VCS
 * name.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.serialization

import com.fasterxml.jackson.databind.JsonNode

import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsDeserializerBase
import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsFields
import jetbrains.jetpass.auth.module.dnq.serialization.getObject
import jetbrains.jetpass.auth.module.dnq.serialization.getText
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.pojo.api.authority.profile.JabberContactImpl

class LdapUserDetailsDeserializer(authModule: LdapAuthModule) :
        UserDetailsDeserializerBase<LdapUserDetailsImpl, LdapAuthModule>(LdapUserDetailsImpl::class.java, authModule) {

    override fun createUserDetailsImpl(): LdapUserDetailsImpl {
        return LdapUserDetailsImpl()
    }

    override fun readModuleSpecificInfo(node: JsonNode, details: LdapUserDetailsImpl) {
        details.userid = node.getText(UserDetailsFields.USER_ID)
        details.fullName = node.getText(UserDetailsFields.FULL_NAME)
        // A Jabber contact is set only when the node has an object under the JABBER key, and its
        // text is read from that nested object under the same key. When the object is absent,
        // details.jabber is left as the constructor made it.
        node.getObject(UserDetailsFields.JABBER)?.let {
            details.jabber = JabberContactImpl(it.getText(UserDetailsFields.JABBER))
        }
        details.vcsName = node.getText(UserDetailsFields.VCS_NAME)
    }
}
