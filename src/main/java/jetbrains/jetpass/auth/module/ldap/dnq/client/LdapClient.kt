/*
 * Contract for checking a username and password against LDAP, returning user details or null.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl

interface LdapClient {
    @Throws(LdapAuthenticationException::class)
    fun requestLDAP(username: String, password: String): LdapUserDetailsImpl?
}
