/*
 * Authenticates in two binds. The first bind uses the bind user configured in the module settings,
 * whatever the person typed. The person's own entered password is checked later by a bind as their
 * DN in authenticateUser. The two binds fail in different ways. A missing or rejected bind user
 * raises LdapAuthenticationException, while a rejected user password just yields false.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators

import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapAuthenticationException
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule

class BindUserLdapAuthenticator(authSetting: XdLdapAuthModule, useOldUserIdScheme: Boolean) : LdapAuthenticator(authSetting, useOldUserIdScheme) {

    override fun logAuthenticationStart(username: String) {
        logger.info { "Bind user [${authSetting.bindUserLogin}] will be used to bind to LDAP for the authentication of [$username]" }
    }

    /**
     * The entered username and password are ignored here, so the first bind is always done as the
     * configured bind user.
     */
    override fun getBindCredentials(username: String, password: String): BindCredentials = getBindCredentials()

    /**
     * The user's own bind goes through the base bindUser, so a wrong password gives false.
     */
    override fun authenticateUser(userCn: String, password: String): Boolean =
        super.bindUser(BindCredentials(userCn, password))?.use {
            // use closes the directory context opened by the successful user bind before true is
            // returned.
            logger.info { "User DN [$userCn] was successfully authenticated in LDAP" }
            true
        } ?: false

    private fun getBindCredentials(): BindCredentials {
        // Both settings must be present. For example, a set login with a null password still ends
        // in bindUserMissing.
        val (bindLogin, bindPassword) = authSetting.bindUserLogin to authSetting.bindUserPassword
        if (bindLogin != null && bindPassword != null) {
            return BindCredentials(bindLogin, bindPassword)
        }
        throw LdapAuthenticationException.bindUserMissing()
    }

    /**
     * A failed bind of the bind user becomes bindUserInvalid, so this override never returns null.
     */
    override fun bindUser(credentials: BindCredentials): CloseableDirContext? {
        return super.bindUser(credentials) ?: throw LdapAuthenticationException.bindUserInvalid()
    }
}
