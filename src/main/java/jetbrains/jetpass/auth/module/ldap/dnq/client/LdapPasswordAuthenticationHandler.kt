/*
 * Adapts the LDAP client to the password authentication interface. Every call creates a fresh
 * client from the module's entity, asks it for the user and returns the details. Exceptions from
 * the client are not caught here, so they reach the caller.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

class LdapPasswordAuthenticationHandler(
    private val xdModule: XdLdapAuthModule,
    private val clientFactory: LdapClientFactory,
    private val container: JetPassDAOContainer,
    private val useOldLdapUserIdScheme: Boolean
) : PasswordAuthenticationHandler<LdapUserDetails> {
    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: UsernamePasswordCredentials): LdapUserDetails? {
        return requestClient { it.requestLDAP(credentials.username, credentials.password) }
    }

    private fun requestClient(
        request: (LdapClient) -> LdapUserDetailsImpl?
    ): LdapUserDetailsImpl? {
        // apply runs only on a non-null result, attaching this module's DAO wrapper as authModule.
        // A null lookup stays null.
        return request(clientFactory.createClient(xdModule.entity, useOldLdapUserIdScheme))?.apply {
            authModule = container.jetPassAuthModuleDAO.wrapEntity(xdModule)
        }
    }
}
