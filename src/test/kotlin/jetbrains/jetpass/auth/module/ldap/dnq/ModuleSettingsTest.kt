/*
 * Creates and updates modules through the provider with LdapSettings maps and checks both the
 * stored entity and the wrapped API view. Updates are partial: only given keys change, an empty
 * value clears a setting, and a refused update throws and leaves the earlier values in place. The
 * last test covers how a new user is set up from LDAP details.
 */
package jetbrains.jetpass.auth.module.ldap.dnq

import example.LdapSettings
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.provider
import jetbrains.jetpass.auth.module.ldap.dnq.dao.JetPassLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserProfile
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModuleSettingsTest {
    /**
     * Each update runs in its own transaction, so a refused one leaves nothing behind, as the
     * checks after the refusals show.
     */
    private fun update(module: XdLdapAuthModule, vararg settings: Pair<String, String>) =
        legacyTransactional { provider.updateEntity(module, LdapSettings(mapOf(*settings))) }

    @Test
    fun `a module is created with defaults and read back without its bind password`() {
        // Only name and url are given; the other settings checked below are the module's defaults.
        val module = legacyTransactional { provider.createEntity(LdapSettings(mapOf("name" to "created", "url" to "ldap://directory"))) }
        update(module, "useBindUser" to "true", "bindUserLogin" to "cn=binder", "bindUserPassword" to "bindpass")
        val wrapped: JetPassLdapAuthModule = provider.wrapEntity(module)
        assertEquals("created", wrapped.name)
        assertEquals("ldap://directory", wrapped.serverUrl)
        assertEquals("uid=%u,ou=People", wrapped.formatDN)
        assertEquals("uid=%u", wrapped.filter)
        assertEquals("displayName", wrapped.fullNameAttributeName)
        assertEquals("uid", wrapped.userIdAttributeName)
        assertEquals("mail", wrapped.emailAttributeName)
        assertEquals(10000 to 10000, legacyTransactional { module.connectionTimeout to module.readTimeout })
        assertEquals(true, wrapped.isUseBindUser)
        assertEquals("cn=binder", wrapped.bindUserLogin)
        // The wrapped view leaves out the bind password, while the entity still stores it.
        assertNull(wrapped.bindUserPassword)
        assertEquals("bindpass", legacyTransactional { module.bindUserPassword })
    }

    @Test
    fun `an update keeps what is not given, clears what is empty and refuses what breaks the rules`() {
        val module = TestHost.module("jabberAttributeName" to "jabberID")
        // The empty value clears the filter, vcsName sets the VCS attribute, and the jabber
        // attribute, not given, keeps its value.
        update(module, "filter" to "", "vcsNameAttributeName" to "vcsName")
        val wrapped = provider.wrapEntity(module)
        assertNull(wrapped.filter)
        assertEquals("vcsName", wrapped.vcsNameAttributeName)
        assertEquals("jabberID", wrapped.jabberAttributeName)
        // An empty user id attribute is refused, and the valid email change in the same update is
        // not kept either.
        assertThrows<EmptyFieldException> { update(module, "userIdAttributeName" to "", "emailAttributeName" to "email") }
        // Turning on the bind user with a login but no password fails when stored, so neither
        // change stays.
        assertThrows<NullPropertyException> { update(module, "useBindUser" to "true", "bindUserLogin" to "cn=binder") }
        assertEquals("uid", wrapped.userIdAttributeName)
        assertEquals("mail", wrapped.emailAttributeName)
        assertEquals(false, wrapped.isUseBindUser)
        assertNull(wrapped.bindUserLogin)
    }

    @Test
    fun `a new user gets the visible name, VCS name and login from the details`() {
        // Gives a new user a fixed visible name, runs setupNewUser with the details, and returns
        // the resulting visible name and VCS names.
        fun newUser(fullName: String?, userid: String?, vcsName: String? = null) = legacyTransactional {
            val user = XdUser.new {
                profile = XdUserProfile.new {}
                visibleName = "unchanged"
            }
            provider.setupNewUser(user, LdapUserDetailsImpl().apply {
                this.fullName = fullName
                this.userid = userid
                this.vcsName = vcsName
            })
            user.visibleName to user.vcsUserNames.asSequence().map { it.name }.toList()
        }
        // The trimmed full name becomes the visible name, and the VCS name becomes the user's only
        // VCS name.
        assertEquals("John Doe" to listOf("johnd"), newUser("  John Doe ", "jdoe", "johnd"))
        // A blank full name falls back to the trimmed userid, and no VCS name adds none.
        assertEquals("jdoe" to emptyList<String>(), newUser("  ", " jdoe "))
        // With neither a full name nor a usable userid, the visible name stays as it was.
        assertEquals("unchanged", newUser(null, " ").first)
        assertEquals("jdoe", provider.getNewUserLogin(LdapUserDetailsImpl().apply { userid = "jdoe" }))
    }
}
