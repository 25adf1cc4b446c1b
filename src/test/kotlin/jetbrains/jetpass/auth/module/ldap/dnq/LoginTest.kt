/*
 * Logs in through each module's authentication handler against the directory TestHost starts, then
 * checks the details or the error code that comes back. A wrong password or an unknown user yields
 * null, while bad settings and directory failures throw LdapAuthenticationException with a code.
 * Modules are built per test through TestHost.module. Two tests change shared state, a host flag
 * and the registered LdapContext handler, and restore it before they end.
 */
package jetbrains.jetpass.auth.module.ldap.dnq

import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.ldapUrl
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.module
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapAuthenticationException
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapAuthenticationException.Companion.AUTH_FAILED
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassMainApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LoginTest {
    /**
     * Wraps the name and password into the credentials the handler takes; the default password is
     * the one the directory accepts for its entries in these tests.
     */
    private fun XdLdapAuthModule.login(username: String, password: String = "secret") =
        getAuthenticationHandler().authenticate(UsernamePasswordCredentials(username, password))

    /**
     * Returns the thrown exception so callers can check its code and message; the test fails if
     * the login succeeds or throws another type.
     */
    private fun XdLdapAuthModule.loginError(username: String, password: String = "secret") =
        assertThrows<LdapAuthenticationException> { login(username, password) }

    @Test
    fun `direct bind gives the directory details`() {
        // The jabber and VCS attribute names are set so the details carry those two fields as
        // well.
        val module = module("jabberAttributeName" to "jabberID", "vcsNameAttributeName" to "vcsName")
        val details = module.login("jdoe")!!
        assertEquals("jdoe", details.userid)
        assertEquals("John Doe", details.fullName)
        assertEquals("jdoe@example.com", details.email.email)
        assertEquals("jdoe@jabber.example.com", details.jabber.jabber)
        assertEquals("johnd", details.vcsName)
        assertEquals(module.name, details.authModule.name)
        assertEquals("Anna Smith, Anna M. Smith", module.login("asmith")!!.fullName)
        // The part before the backslash is dropped, so a domain-qualified name gives the same
        // userid.
        assertEquals("jdoe", module.login("EXAMPLE\\jdoe")!!.userid)
        // A wrong password and an unknown user both give null rather than an exception.
        assertNull(module.login("jdoe", "wrong"))
        assertNull(module.login("nobody"))
    }

    @Test
    fun `bind user searches and then binds as the user`() {
        // The bind settings are kept in an array so the module with the wrong bind password can
        // reuse them.
        val bindUser = arrayOf("useBindUser" to "true", "bindUserLogin" to "cn=binder,dc=example,dc=com")
        // formatDN is emptied, so this login goes through the search the bind user makes before
        // binding as the found user.
        val module = module(*bindUser, "bindUserPassword" to "bindpass", "formatDN" to "")
        assertEquals("asmith", module.login("asmith")!!.userid)
        assertNull(module.login("asmith", "wrong"))
        // A wildcard in the login name does not match an entry through the search; the result is
        // null.
        assertNull(module.login("asm*"))
        // A rejected bind user is an error with its own code, not a null result.
        assertEquals(LdapAuthenticationException.BIND_USER_INVALID, module(*bindUser, "bindUserPassword" to "wrong").loginError("asmith").code)
        // The store refuses such a module when the transaction ends; a login inside it comes first.
        assertThrows<NullPropertyException> {
            legacyTransactional {
                // The module has useBindUser but no bind login, so the login reports
                // BIND_USER_MISSING before the commit fails.
                val unsaved = XdLdapAuthModule.new("unsaved", ldapUrl).apply { useBindUser = true }
                assertEquals(LdapAuthenticationException.BIND_USER_MISSING, unsaved.loginError("asmith").code)
            }
        }
    }

    @Test
    fun `ldaps reaches the directory through the module's ssl context`() {
        val module = module("url" to TestHost.ldapsUrl)
        // Only the ldaps URL gives the module an SSL context; the plain ldap URL leaves it null.
        assertNotNull(module.sslContext)
        assertNull(module("url" to ldapUrl).sslContext)
        // The login over ldaps succeeds with the trust store that TestHost sets as the system
        // property.
        assertEquals("jdoe", module.login("jdoe")!!.userid)
    }

    @Test
    fun `directory failures become error codes`() {
        // An unresolvable host ends as AUTH_FAILED, with a message that names the cause.
        val unknownHost = module("url" to "ldap://nonexistent.invalid:389/dc=example,dc=com").loginError("jdoe")
        assertEquals(AUTH_FAILED, unknownHost.code)
        assertTrue(unknownHost.message!!.contains("Host is unknown"), unknownHost.message)
        // A port with nothing listening fails differently: the code is USER_FETCH_FAILED and the
        // message holds only the host and port.
        val unreachable = module("url" to "ldap://localhost:1/dc=example,dc=com").loginError("jdoe")
        // tryParse leaves a CommunicationException that is itself the source to cantGetUser.
        assertEquals(LdapAuthenticationException.USER_FETCH_FAILED, unreachable.code)
        assertEquals("LDAP failure: localhost:1", unreachable.message)
        // A filter missing its closing parenthesis gets its own code.
        assertEquals(LdapAuthenticationException.INVALID_FILTER, module("filter" to "(uid=%u").loginError("jdoe").code)
        // A base DN the directory lacks makes the lookup fail with USER_FETCH_FAILED, not a null
        // login.
        val missingBase = module("url" to ldapUrl.replace("dc=example", "dc=missing"))
        assertEquals(LdapAuthenticationException.USER_FETCH_FAILED, missingBase.loginError("jdoe").code)
    }

    @Test
    fun `old user id scheme takes the login name as the userid`() {
        // With employeeNumber as the user id attribute, the userid is that attribute's value, not
        // the login name.
        val module = module("userIdAttributeName" to "employeeNumber")
        assertEquals("1001", module.login("jdoe")!!.userid)
        val app = TestHost.context.getBean(JetPassMainApp::class.java)
        // The flag is on the shared app bean, so finally resets it; while it is on, the login name
        // without its domain prefix becomes the userid.
        app.auth.useOldLdapUserIdScheme = true
        try {
            assertEquals("jdoe", module.login("EXAMPLE\\jdoe")!!.userid)
        } finally {
            app.auth.useOldLdapUserIdScheme = false
        }
    }

    @Test
    fun `a registered context answers logins until its scope is closed`() {
        val module = module()
        // While this scope is open, the handler registered on the host's LdapContext answers
        // logins, accepting any password, and the module still sets authModule on what it returns.
        TestHost.ldapContext.responseWith { username, _ -> LdapUserDetailsImpl().apply { userid = "context:$username" } }.use {
            val details = module.login("jdoe", "any")!!
            assertEquals("context:jdoe", details.userid)
            assertEquals(module.name, details.authModule.name)
        }
        // An exception from the registered handler reaches the caller with its code kept.
        TestHost.ldapContext.responseWithError { LdapAuthenticationException("refused", "refused by the context") }.use {
            assertEquals("refused", module.loginError("jdoe").code)
        }
        // Once both scopes are closed, logins go to the directory again.
        assertEquals("jdoe", module.login("jdoe")!!.userid)
    }
}
