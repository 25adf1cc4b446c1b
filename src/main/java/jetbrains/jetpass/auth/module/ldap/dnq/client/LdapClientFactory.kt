/*
 * Builds an LdapClient from a stored settings entity and a user id scheme flag.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import jetbrains.exodus.entitystore.Entity

interface LdapClientFactory {
    fun createClient(
        settings: Entity,
        useOldLdapUserIdScheme: Boolean
    ): LdapClient
}
