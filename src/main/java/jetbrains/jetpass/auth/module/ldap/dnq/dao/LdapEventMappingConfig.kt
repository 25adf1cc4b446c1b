/*
 * Declares two Spring beans that describe how LDAP entities map onto their API types for
 * persistence-event mapping. Each bean passes the entity class and the API class to
 * buildTypeDescriptor. Its block first applies the shared mapping for that kind of entity and then
 * adds the LDAP-specific field.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.dao

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalPasswordModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class LdapEventMappingConfig {
    @Bean
    open fun ldapAuthModuleEventMapping(): TypeDescriptor = buildTypeDescriptor(XdLdapAuthModule, LdapAuthModule::class) {
        mapExternalPasswordModule()
        // The bind password goes through mapSecret rather than the plain map used for userId.
        mapSecret(XdLdapAuthModule::bindUserPassword, LdapAuthModule::getBindUserPassword)
    }

    @Bean
    open fun ldapUserDetailsEventMapping(): TypeDescriptor = buildTypeDescriptor(XdLdapUserDetails, LdapUserDetails::class) {
        mapUserDetails()
        // The entity's userId property is paired with the API's getUserid accessor.
        map(XdLdapUserDetails::userId, LdapUserDetails::getUserid)
    }
}
