/*
 * Spring configuration that builds the four LDAP migration beans. Each method receives an existing
 * migration bean, which Spring injects by parameter type, and links the new migration to it before
 * returning.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.RenameJPSpaceItemsLinks
import jetbrains.jetpass.userManagement.persistence.migration.UpdateJPResourceProjectRelation

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class LdapAuthMigrationBeans  {
    @Bean
    open fun renameBaseDNToFormatDNInSettings(renameJPSpaceItemsLinks: RenameJPSpaceItemsLinks) : RenameBaseDNToFormatDNInSettings {
        return RenameBaseDNToFormatDNInSettings().apply {
            // The new migration gets the injected RenameJPSpaceItemsLinks bean as its
            // previousMigration.
            previousMigration = renameJPSpaceItemsLinks
        }
    }

    @Bean
    open fun ldapUserLogins(order1: OrderMigration): LDAPUserLogins {
        return LDAPUserLogins().apply {
            // Unlike the other three beans, this one is linked through the previous property, to
            // the injected OrderMigration.
            previous = order1
        }
    }

    @Bean
    open fun setLDAPSettingAttributeNames(updateJPResourceProjectRelation: UpdateJPResourceProjectRelation) : SetLDAPSettingAttributeNames {
        return SetLDAPSettingAttributeNames().apply {
            // Links to UpdateJPResourceProjectRelation, which is independent of the other chains
            // built here.
            previousMigration = updateJPResourceProjectRelation
        }
    }

    @Bean
    open fun makeLdapUserIdAttributeNameRequired(addEndUserAgreement: AddEndUserAgreement): MakeLdapUserIdAttributeNameRequired {
        return MakeLdapUserIdAttributeNameRequired().apply {
            previousMigration = addEndUserAgreement
        }
    }
}
