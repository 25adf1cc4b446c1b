/*
 * Creates LDAP clients from a settings entity, each time building an LdapClientImpl. When an
 * LdapContext is present, that client is wrapped in a proxy. The proxy answers through the
 * context's current handler and otherwise forwards to the real client.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import org.springframework.stereotype.Component

/**
 * Spring hands in the LdapContext when one is registered, and null otherwise.
 */
@Component
class LdapClientFactoryImpl(
    private val context: LdapContext?
) : LdapClientFactory {
    override fun createClient(settings: Entity, useOldLdapUserIdScheme: Boolean): LdapClient {
        val client = LdapClientImpl(XdLdapAuthModule(settings), useOldLdapUserIdScheme)
        if (context == null) return client

        return LdapClientMockProxy(context, client)
    }

    private class LdapClientMockProxy(
        val context: LdapContext,
        val client: LdapClient
    ) : LdapClient {
        override fun requestLDAP(username: String, password: String): LdapUserDetailsImpl? {
            // The handler's result type is non-null, so the real client is consulted only when no
            // handler is set. Exceptions thrown by a handler propagate to the caller.
            return context.requestLdapByCredentials?.let { it(username, password) } ?: client.requestLDAP(username, password)
        }
    }
}
