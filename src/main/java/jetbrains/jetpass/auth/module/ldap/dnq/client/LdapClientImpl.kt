/*
 * Authenticates a username and password against LDAP by choosing an authenticator from the module
 * settings on every call. A bind-user authenticator is used when useBindUser is set and a dynamic
 * one otherwise. Settings are read per request, not at construction.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators.BindUserLdapAuthenticator
import jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators.DynamicLdapAuthenticator
import jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators.LdapAuthenticator
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule

import mu.KLogging

class LdapClientImpl(
    private val authSetting: XdLdapAuthModule,
    private val useOldLdapUserIdScheme: Boolean
) : LdapClient {
    companion object : KLogging()

    @Throws(LdapAuthenticationException::class)
    override fun requestLDAP(username: String, password: String): LdapUserDetailsImpl? {
        logger.info { "$username: auth in LDAP" }
        return getAuthenticator().authenticate(username, password)
    }

    private fun getAuthenticator(): LdapAuthenticator {
        return when {
            authSetting.useBindUser -> {
                // Both bind login and password must be non-null before the bind-user authenticator
                // is built; otherwise BIND_USER_MISSING is thrown. No LDAP connection is attempted
                // in that case.
                if (authSetting.bindUserLogin == null || authSetting.bindUserPassword == null) {
                    throw LdapAuthenticationException.bindUserMissing()
                }
                BindUserLdapAuthenticator(authSetting, useOldLdapUserIdScheme)
            }
            else -> DynamicLdapAuthenticator(authSetting, useOldLdapUserIdScheme)
        }
    }
}
