/*
 * Spring configuration that exposes two JSON serializers as beans, pairing the LDAP auth module
 * and LDAP user details API types with their JSON classes.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.rest

import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class LdapAuthSerializerConfig {

    @get:Bean
    open val ldapAuthModuleSerializer: InheritedJSONSerializer<LdapAuthModule, LdapauthmoduleJSON> =
        InheritedJSONSerializer(LdapAuthModule::class.java, LdapauthmoduleJSON::class.java).apply {
            // Passes the name setter to selectByDefault for module output.
            selectByDefault(LdapauthmoduleJSON::setName)
        }

    @get:Bean
    open val ldapUserDetailsSerializer: InheritedJSONSerializer<LdapUserDetails, LdapdetailsJSON> =
        InheritedJSONSerializer(LdapUserDetails::class.java, LdapdetailsJSON::class.java).apply {
            // The user-details serializer follows the same pattern, passing the userid setter to
            // selectByDefault.
            selectByDefault(LdapdetailsJSON::setUserid)
        }
}
