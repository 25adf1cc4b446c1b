/*
 * Gives the plugged login migration each LDAP user detail's userId as that user's login.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedLoginMigration

class LDAPUserLogins : PluggedLoginMigration<XdLdapUserDetails>(XdLdapUserDetails) {
    override fun getLogin(details: XdLdapUserDetails): String = details.userId
}
