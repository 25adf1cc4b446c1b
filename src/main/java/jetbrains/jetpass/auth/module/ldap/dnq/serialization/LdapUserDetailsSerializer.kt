/*
 * Writes the LDAP-specific fields of user details to JSON through the hook of
 * UserDetailsSerializerBase. The fields it writes are user id, full name, Jabber contact and VCS
 * name, the same fields LdapUserDetailsDeserializer reads back.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerator

import java.io.IOException

import jetbrains.jetpass.auth.module.dnq.serialization.UserDetailsSerializerBase
import jetbrains.jetpass.auth.module.dnq.serialization.writeFullName
import jetbrains.jetpass.auth.module.dnq.serialization.writeJabber
import jetbrains.jetpass.auth.module.dnq.serialization.writeUserId
import jetbrains.jetpass.auth.module.dnq.serialization.writeVCSName
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails

class LdapUserDetailsSerializer : UserDetailsSerializerBase<LdapUserDetails>(LdapUserDetails::class.java) {

    @Throws(IOException::class)
    override fun writeModuleSpecificInfo(jgen: JsonGenerator, details: LdapUserDetails) {
        jgen.writeUserId(details.userid)
        jgen.writeFullName(details.fullName)
        jgen.writeJabber(details.jabber)
        jgen.writeVCSName(details.vcsName)

    }
}
