/*
 * Checks the hooks the LDAP module registers in the Spring host that TestHost starts: REST
 * serializers, event mappings, duplicate finders, the text extractor and the readable filter for
 * login query values. Each test fetches beans from the shared context and works on entities made
 * through TestHost.module or storedDetails. Data left by earlier tests can therefore already be in
 * the store, and one test deletes every module before it counts finders.
 */
package jetbrains.jetpass.auth.module.ldap.dnq

import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.context
import jetbrains.jetpass.auth.module.ldap.dnq.TestHost.module
import jetbrains.jetpass.auth.module.ldap.dnq.findUserDuplicates.LdapFindUserDuplicatesPlugin
import jetbrains.jetpass.auth.module.ldap.dnq.query.userLdapLoginQueryFieldValuePattern
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapauthmoduleJSON
import jetbrains.jetpass.auth.module.ldap.rest.client.json.LdapdetailsJSON
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserProfile
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractor
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class HostHooksTest {
    /**
     * Stores details for the given userid under a newly created module, with the full name the
     * text test expects, and gives them a user with an empty profile, all in one transaction.
     */
    private fun storedDetails(userid: String) = legacyTransactional {
        XdLdapUserDetails.new(userid, null, "John Doe", module()).apply { user = XdUser.new { profile = XdUserProfile.new {} } }
    }

    @Test
    fun `REST serializers select the name and the userid by default`() {
        // Picks the one serializer bean whose apiClass is the given interface; single fails the
        // test when none or more than one match, and the cast is unchecked because the bean map
        // holds the raw type.
        @Suppress("UNCHECKED_CAST")
        fun <API : Any> serializer(apiClass: Class<API>) = context.getBeansOfType(InheritedJSONSerializer::class.java).values
            .single { it.apiClass == apiClass } as InheritedJSONSerializer<API, *>
        // Serializers take API objects, so the stored module is first wrapped by the provider; the
        // result must be an LdapauthmoduleJSON carrying the name.
        val module = serializer(LdapAuthModule::class.java).serialize(TestHost.provider.wrapEntity(module("name" to "rest")))
        assertEquals("rest", (module as LdapauthmoduleJSON).name)
        // The details serializer needs no stored entity, so plain LdapUserDetailsImpl with only a
        // userid is enough.
        val details = serializer(LdapUserDetails::class.java).serialize(LdapUserDetailsImpl().apply { userid = "jdoe" })
        assertEquals("jdoe", (details as LdapdetailsJSON).userid)
    }

    @Test
    fun `event mapping reports module fields, the bind password as a secret and the userid`() {
        val module = context.getBean("ldapAuthModuleEventMapping") as TypeDescriptor
        // Comparing a list of pairs checks the order of the module's fields and also that the bind
        // password is the only secret one.
        assertEquals(listOf("name" to false, "url" to false, "bindUserPassword" to true), module.fields.map { (field, mapping) -> field to mapping.secret })
        // The secret field is read through its getter name, not its property name.
        assertEquals("getBindUserPassword", module.fields.getValue("bindUserPassword").getter)
        val details = context.getBean("ldapUserDetailsEventMapping") as TypeDescriptor
        // The userId key is read through getUserid, so the key and the getter differ in case.
        assertEquals(setOf("email", "authSetting", "userId"), details.fields.keys)
        assertEquals("getUserid", details.fields.getValue("userId").getter)
    }

    @Test
    fun `duplicate finders come three for each LDAP module`() {
        val plugin = context.getBean(LdapFindUserDuplicatesPlugin::class.java)
        // With every module deleted, the finder list depends only on modules this test creates,
        // and with none the plugin has no algorithms.
        legacyTransactional { XdLdapAuthModule.all().asSequence().forEach { it.delete() } }
        assertEquals(emptyList<Any>(), plugin.algorithms)
        // storedDetails creates exactly one module, so three finders should follow it.
        val details = storedDetails("jdoe")
        // The list is empty before and holds three finders after, so algorithms reflects the
        // modules stored at the time it is read.
        val algorithms = legacyTransactional { plugin.algorithms }
        assertEquals(
            listOf(FindDuplicateAuthSettingEmailAlgorithm::class, FindDuplicateAuthSettingEmailUsernameAlgorithm::class, FindDuplicateNameBaseAlgorithm::class),
            algorithms.map { it::class }
        )
        // The third finder matches by name: nameOf gives the details' userid, and its authModule
        // is the very entity the details belong to, checked by identity.
        @Suppress("UNCHECKED_CAST")
        val byName = algorithms[2] as FindDuplicateNameBaseAlgorithm<XdLdapUserDetails>
        assertEquals("jdoe", legacyTransactional { byName.nameOf(details) })
        assertSame(legacyTransactional { details.authSetting }, byName.authModule)
    }

    @Test
    fun `text of LDAP details holds the user id and full name`() {
        @Suppress("UNCHECKED_CAST")
        val extractor = context.getBean("ldapUserTextExtractor") as TextExtractor<XdLdapUserDetails>
        // The extractor joins the userid and the full name with one space, in the order
        // LdapUserTextExtractorConfig declares them.
        assertEquals("jdoe John Doe", legacyTransactional { extractor.extract(storedDetails("jdoe")) })
    }

    @Test
    fun `LDAP login query values are given only to those who can read all users`() {
        // The query is built once and passed through the filter twice, so the second check can
        // compare identities.
        val query = XdLdapUserDetails.all()
        storedDetails("jdoe")
        val filter = userLdapLoginQueryFieldValuePattern.filterIsReadable
        // With readAll off, the filtered query returns nothing even though details were just
        // stored.
        assertEquals(emptyList<Any>(), legacyTransactional { filter(query).asSequence().toList() })
        val security = context.getBean(JetPassDAOContainer::class.java).jetPassUserDAO.security
        // readAll is shared state on the user DAO's security object, so finally resets it and
        // later tests do not run with it on.
        security.readAll = true
        try {
            assertSame(query, filter(query))
        } finally {
            security.readAll = false
        }
    }
}
