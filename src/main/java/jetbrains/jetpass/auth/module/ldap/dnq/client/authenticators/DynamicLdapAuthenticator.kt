/*
 * Authenticates by binding to LDAP as the person, with no separate service account. The bind DN is
 * built from the typed username and the module's formatDN template, and the typed password is
 * passed through unchanged. authenticateUser does no further check.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule

class DynamicLdapAuthenticator(authSetting: XdLdapAuthModule, useOldUserIdScheme: Boolean) : LdapAuthenticator(authSetting, useOldUserIdScheme) {

    override fun logAuthenticationStart(username: String) {
        logger.info { "User [$username] will be used to bind to LDAP" }
    }

    override fun getBindCredentials(username: String, password: String): BindCredentials {
        return BindCredentials(constructDN(username), password)
    }

    private fun constructDN(username: String) : String {
        val formatDN = authSetting.formatDN
        // Every occurrence of USERNAME_PLACEHOLDER is replaced by the username. A null or empty
        // formatDN makes the raw username the bind name.
        return if (!formatDN.isNullOrEmpty()) formatDN.replace(USERNAME_PLACEHOLDER, username) else username
    }

    override fun authenticateUser(userCn: String, password: String): Boolean {
        // Unconditionally true, with no second bind against userCn.
        return true
    }

}
