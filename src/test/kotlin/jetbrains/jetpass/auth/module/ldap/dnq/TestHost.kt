package jetbrains.jetpass.auth.module.ldap.dnq

import directory.startDirectory
import example.LdapSettings
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapContext
import jetbrains.jetpass.auth.module.ldap.dnq.plugin.LdapAuthModuleProvider
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import java.util.concurrent.atomic.AtomicInteger

/** The host with the module's wiring and an LdapContext, and the directory stand-in, once per test run. */
object TestHost {
    const val PEOPLE = "uid=%u,ou=People,dc=example,dc=com"
    val ldapContext = LdapContext()
    val context = SpringUtils.startHost(ldapContext)
    val provider: LdapAuthModuleProvider = context.getBean(LdapAuthModuleProvider::class.java)
    private val directory = startDirectory("stubs/directory.ldif", "target/test-truststore.jks")
        .also { System.setProperty("javax.net.ssl.trustStore", "target/test-truststore.jks") }
    val ldapUrl = "ldap://localhost:${directory.getListenPort("ldap")}/dc=example,dc=com"
    val ldapsUrl = "ldaps://localhost:${directory.getListenPort("ldaps")}/dc=example,dc=com"
    private val count = AtomicInteger()

    /** A module created as the host creates one, from these settings over a direct bind to the directory. */
    fun module(vararg settings: Pair<String, String>): XdLdapAuthModule {
        val item = LdapSettings(mapOf("name" to "ldap${count.incrementAndGet()}", "url" to ldapUrl, "formatDN" to PEOPLE) + settings)
        return legacyTransactional { provider.createEntity(item).also { provider.updateEntity(it, item) } }
    }
}
