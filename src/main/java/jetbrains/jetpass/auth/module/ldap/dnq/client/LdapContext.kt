/*
 * Holds a single replaceable handler that answers LDAP credential requests in place of a server.
 * responseWith installs it and returns a Closeable that clears it. responseWithError installs a
 * handler that throws the factory's exception.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import java.io.Closeable

import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl

class LdapContext {
    var requestLdapByCredentials: ((String, String) -> LdapUserDetailsImpl)? = null

    fun responseWith(handler: (String, String) -> LdapUserDetailsImpl): Closeable {
        requestLdapByCredentials = handler
        return LdapContextScope(this)
    }

    fun <E: Exception> responseWithError(errorFactory: () -> E): Closeable {
        return responseWith { _, _ -> throw errorFactory() }
    }

    private class LdapContextScope(val context: LdapContext) : Closeable {
        /**
         * Closing clears whatever handler is current, including one installed by a later
         * responseWith.
         */
        override fun close() {
            context.requestLdapByCredentials = null
        }
    }
}
