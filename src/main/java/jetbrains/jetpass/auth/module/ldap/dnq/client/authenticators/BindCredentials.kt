/*
 * Pairs the name and password sent in a single LDAP bind.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators

data class BindCredentials(val username: String, val password: String)
