/*
 * Runs the LDAP plugged migrations over modules whose raw stored properties are set the way older
 * data held them, then reads back what each migration left. One test runs the whole chain through
 * runMigrations and checks every predecessor; the others apply a single migration in a
 * transaction. Raw writes and reads go through PrimitiveAssociationSemantics, so a property name
 * that is no longer mapped, such as baseDN, can still be stored and checked.
 */
package jetbrains.jetpass.auth.module.ldap.dnq

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.context
import jetbrains.jetpass.auth.module.ldap.dnq.migration.LDAPUserLogins
import jetbrains.jetpass.auth.module.ldap.dnq.migration.MakeLdapUserIdAttributeNameRequired
import jetbrains.jetpass.auth.module.ldap.dnq.migration.RenameBaseDNToFormatDNInSettings
import jetbrains.jetpass.auth.module.ldap.dnq.migration.SetLDAPSettingAttributeNames
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserProfile
import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigration
import jetbrains.jetpass.userManagement.persistence.migration.RenameJPSpaceItemsLinks
import jetbrains.jetpass.userManagement.persistence.migration.UpdateJPResourceProjectRelation
import jetbrains.jetpass.userManagement.persistence.migration.runMigrations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class MigrationTest {
    /**
     * Migrations are Spring beans, so predecessors are compared by identity with the beans the
     * host holds.
     */
    private inline fun <reified T : PluggedMigration> migration(): T = context.getBean(T::class.java)

    /**
     * Runs only this migration's apply, in a transaction, without its predecessors.
     */
    private inline fun <reified T : PluggedMigration> apply() = legacyTransactional { migration<T>().apply() }

    /** A module whose raw properties were stored before the migrations; such writes are outside a transaction. */
    private fun stored(url: String = "ldap://directory:389", filter: String? = null, vararg raw: Pair<String, String?>) =
        TestHost.module("url" to url).apply {
            legacyTransactional { this.filter = filter }
            // Passing null is how these tests give a module no value for a property.
            raw.forEach { (name, value) -> PrimitiveAssociationSemantics.set(entity, name, value) }
        }

    /**
     * Each read runs in its own transaction.
     */
    private fun XdLdapAuthModule.read(read: XdLdapAuthModule.() -> String?) = legacyTransactional { read() }

    @Test
    fun `the host runs the migrations after their predecessors`() {
        // Each LDAP migration names a host migration as its predecessor, which sets where
        // runMigrations places it in the chain.
        assertSame(migration<RenameJPSpaceItemsLinks>(), migration<RenameBaseDNToFormatDNInSettings>().predecessor)
        assertSame(migration<OrderMigration>(), migration<LDAPUserLogins>().predecessor)
        assertSame(migration<UpdateJPResourceProjectRelation>(), migration<SetLDAPSettingAttributeNames>().predecessor)
        assertSame(migration<AddEndUserAgreement>(), migration<MakeLdapUserIdAttributeNameRequired>().predecessor)
        // The filter plus a comma plus the raw baseDN becomes the format DN, and the baseDN is
        // also appended to this URL, which had no DN.
        val renamed = stored(filter = "(uid=%u)", raw = arrayOf("baseDN" to "dc=example,dc=com"))
        // An empty user id attribute with an sAMAccountName filter lets the required-name
        // migration pick that attribute.
        val guessed = stored(filter = "(sAMAccountName=%u)", raw = arrayOf("userIdAttributeName" to ""))
        val details = legacyTransactional {
            // These details get a user with no login, which the login migration then fills from
            // the userid.
            XdLdapUserDetails.new("jdoe", null, null, renamed).apply { user = XdUser.new { profile = XdUserProfile.new {} } }
        }
        runMigrations(context.getBeansOfType(PluggedMigration::class.java).values)
        assertEquals("(uid=%u),dc=example,dc=com", renamed.read { formatDN })
        assertEquals("ldap://directory:389/dc=example,dc=com", renamed.read { url })
        // The raw baseDN property is gone after the rename.
        assertNull(renamed.read { PrimitiveAssociationSemantics.get(entity, "baseDN", String::class.java, null) as String? })
        assertEquals("sAMAccountName", guessed.read { userIdAttributeName })
        assertEquals("jdoe", legacyTransactional { details.user.login })
    }

    @Test
    fun `the base DN goes into a URL that has none`() {
        // The URL already has a DN, so it stays as it is and only the format DN is built from the
        // filter and the old baseDN.
        val ownDN = stored("ldap://directory/dc=own", "uid=%u", "baseDN" to "dc=old")
        // A URL without a scheme stays unchanged, but the format DN is still built.
        val unparsed = stored("directory:389", "uid=%u", "baseDN" to "dc=old")
        apply<RenameBaseDNToFormatDNInSettings>()
        assertEquals("ldap://directory/dc=own", ownDN.read { url })
        assertEquals("uid=%u,dc=old", ownDN.read { formatDN })
        assertEquals("directory:389", unparsed.read { url })
        assertEquals("uid=%u,dc=old", unparsed.read { formatDN })
    }

    @Test
    fun `modules without a user id attribute get the default names`() {
        // Both names are cleared, so the query for a missing user id attribute finds this module
        // and all three defaults are written, email included.
        val missing = stored(raw = arrayOf("userIdAttributeName" to null, "fullNameAttributeName" to null))
        // This module keeps the uid attribute it was created with, so the query skips it.
        val kept = stored()
        apply<SetLDAPSettingAttributeNames>()
        assertEquals(listOf("sAMAccountName", "displayName", "mail"), listOf(missing.read { userIdAttributeName }, missing.read { fullNameAttributeName }, missing.read { emailAttributeName }))
        assertEquals("uid", kept.read { userIdAttributeName })
    }

    @Test
    fun `the user id attribute is guessed from the filter`() {
        // The cases read as a preference: sAMAccountName if the filter names it, else uid, else
        // mail, and uid when the filter is null or names none of these.
        val cases = mapOf(
            null to "uid",
            "(objectClass=person)" to "uid",
            "(&(objectClass=user)(sAMAccountName=jdoe))" to "sAMAccountName",
            "(mail=%u)" to "mail",
            "(|(mail=%u)(uid=%u)(sAMAccountName=%u))" to "sAMAccountName",
            "(|(mail=%u)(uid=%u))" to "uid",
            "(|(mail=%u)(cn=%u))" to "mail"
        )
        // An empty attribute name marks each module for the guess; the module built next has a
        // name and must keep it.
        val modules = cases.keys.map { stored(filter = it, raw = arrayOf("userIdAttributeName" to "")) }
        val kept = stored(filter = "(mail=%u)")
        apply<MakeLdapUserIdAttributeNameRequired>()
        assertEquals(cases.values.toList(), modules.map { it.read { userIdAttributeName } })
        assertEquals("uid", kept.read { userIdAttributeName })
    }
}
