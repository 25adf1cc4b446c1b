/*
 * Works on stored LDAP details through the serializer bean: creating, updating, wrapping as
 * JetPassLdapUserDetails, resolving from plain details, deleting, and a JSON round trip through
 * the module. Details are built as LdapUserDetailsImpl and stored under modules from TestHost,
 * each linked to a user with an empty profile. Resolving goes by the details' module and userid,
 * and gives null when either does not match a stored entry.
 */
package jetbrains.jetpass.auth.module.ldap.dnq

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.module
import jetbrains.jetpass.auth.module.ldap.dnq.dao.JetPassLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.dnq.dao.LdapUserDetailsSerializer
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.JabberContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserProfile
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UserDetailsTest {
    private val serializer = TestHost.context.getBean(LdapUserDetailsSerializer::class.java)

    /**
     * The full name and an unverified email are fixed; the module may be null, which the refusal
     * test relies on.
     */
    private fun details(userid: String?, module: AuthModule? = null) = LdapUserDetailsImpl().apply {
        this.userid = userid
        fullName = "John Doe"
        email = EmailContactImpl("jdoe@example.com", false)
        authModule = module
    }

    /** Details stored for a new user of the module, as the host stores them. */
    private fun stored(module: XdLdapAuthModule, userid: String = "jdoe") = legacyTransactional {
        // Stores the details under the module and attaches a new user in the same transaction.
        serializer.createEntity(details(userid), module).apply { user = XdUser.new { profile = XdUserProfile.new {} } }
    }

    @Test
    fun `details are stored, updated, wrapped and resolved`() {
        // The change-password URL is set on the module so the wrapped details can report it.
        val module = module("name" to "details-module").apply { legacyTransactional { changePasswordURL = "https://password" } }
        val xd = stored(module)
        // The update carries only a VCS name and a jabber contact; the checks below show the
        // userid, full name and email all survive it.
        legacyTransactional { serializer.updateEntity(xd, LdapUserDetailsImpl().apply { vcsName = "johnd"; jabber = JabberContactImpl("j@jabber", true) }) }
        val wrapped = serializer.wrapEntity(xd) as JetPassLdapUserDetails
        assertEquals("jdoe", wrapped.userid)
        assertEquals("John Doe", wrapped.fullName)
        assertEquals("jdoe@example.com", wrapped.email!!.email)
        // The email was given unverified but reads back verified.
        assertEquals(true, wrapped.email!!.isVerified)
        assertEquals("johnd", wrapped.vcsName)
        assertEquals("j@jabber", wrapped.jabber!!.jabber)
        assertEquals("https://password", wrapped.getChangePasswordUrl())
        assertEquals("details-module", wrapped.authModule!!.name)
        // Updating the VCS name also gives the linked user that VCS name.
        assertEquals(listOf("johnd"), legacyTransactional { xd.user.vcsUserNames.asSequence().map { it.name }.toList() })
        // Resolving by the wrapped module and the userid finds the very entity stored above.
        val resolved = serializer.resolveUserDetails(details("jdoe", TestHost.provider.wrapEntity(module)))!!
        assertSame(xd, (resolved as JetPassLdapUserDetails).xd)
        // A module known only by a name no stored module has, or a userid without stored details,
        // gives null.
        assertNull(serializer.resolveUserDetails(details("jdoe", AuthModule { "unknown" })))
        assertNull(serializer.resolveUserDetails(details("nobody", TestHost.provider.wrapEntity(module))))
    }

    @Test
    fun `details without a userid or an LDAP module are refused`() {
        val module = module()
        // An empty userid is refused as an empty field, and a null module is reported as not
        // found.
        assertThrows<EmptyFieldException> { legacyTransactional { serializer.createEntity(details(""), module) } }
        assertThrows<ItemNotFoundException> { legacyTransactional { serializer.createEntity(details("jdoe"), null) } }
    }

    @Test
    fun `removing details deletes their own jabber contact and unlinks a shared one`() {
        val module = module()
        val own = stored(module)
        val shared = stored(module, "asmith")
        val contacts = legacyTransactional {
            // Both details get a jabber contact, and the second is also made the profile's jabber,
            // so the user shares it.
            own.updateJabber("own@jabber", true)
            shared.updateJabber("shared@jabber", true)
            shared.user.profile.jabber = shared.jabber
            own.jabber!! to shared.jabber!!
        }
        legacyTransactional {
            // Deleting details removes a contact that only they hold and only unlinks one that the
            // profile still holds.
            own.delete()
            shared.delete()
        }
        val left = legacyTransactional { XdJabberContact.all().asSequence().toList() }
        assertTrue(contacts.first !in left)
        assertTrue(contacts.second in left)
        // The shared contact stays but no longer points at any details.
        assertNull(legacyTransactional { contacts.second.details })
    }

    @Test
    fun `details go to JSON and back`() {
        val module = module()
        val details = details("jdoe").apply {
            jabber = JabberContactImpl("jdoe@jabber")
            vcsName = "johnd"
        }
        // serialize and deserialize on the module keep the userid, full name, jabber and VCS name.
        val back = module.deserialize(module.serialize(details)) as LdapUserDetails
        assertEquals(listOf("jdoe", "John Doe", "jdoe@jabber", "johnd"), listOf(back.userid, back.fullName, back.jabber.jabber, back.vcsName))
        // Details of a kind other than LDAP details are refused with IllegalArgumentException.
        val other = object : UserDetails {
            override fun getAuthModule() = null
            override fun getEmail() = null
        }
        assertThrows<IllegalArgumentException> { module.serialize(other) }
    }
}
