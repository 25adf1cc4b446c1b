// The example start: does the host's part and no more. It starts the module's Spring wiring with the
// host stand-ins, creates an LDAP module through LdapAuthModuleProvider from the settings given as
// name=value arguments, logs username and password in and prints what came back.
package example

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.ldap.dnq.plugin.LdapAuthModuleProvider
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils

/** LDAP module settings read from name=value pairs; a missing name gives null. */
class LdapSettings(private val values: Map<String, String>) : LdapAuthModule {
    override fun getName() = values["name"]
    override fun getServerUrl() = values["url"]
    override fun getFilter() = values["filter"]
    override fun getFormatDN() = values["formatDN"]
    override fun getVCSNameAttributeName() = values["vcsNameAttributeName"]
    override fun getJabberAttributeName() = values["jabberAttributeName"]
    override fun getEmailAttributeName() = values["emailAttributeName"]
    override fun getUserIdAttributeName() = values["userIdAttributeName"]
    override fun getFullNameAttributeName() = values["fullNameAttributeName"]
    override fun getBindUserLogin() = values["bindUserLogin"]
    override fun getBindUserPassword() = values["bindUserPassword"]
    override fun isUseBindUser() = values["useBindUser"]?.toBoolean()
    override fun isReferralIgnored() = values["referralIgnored"]?.toBoolean()
}

fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val provider = SpringUtils.startHost().getBean(LdapAuthModuleProvider::class.java)
    val settings = LdapSettings(options)
    val module = legacyTransactional { provider.createEntity(settings).also { provider.updateEntity(it, settings) } }
    try {
        val details = module.getAuthenticationHandler()
            .authenticate(UsernamePasswordCredentials(options["username"] ?: "", options["password"] ?: ""))
        if (details == null) {
            println("Login failed")
        } else {
            println("userid: ${details.userid}")
            println("full name: ${details.fullName}")
            println("email: ${details.email?.email}")
            println("jabber: ${details.jabber?.jabber}")
            println("VCS name: ${details.vcsName}")
        }
    } catch (e: AuthenticationException) {
        println("Error ${e.code}: ${e.message}")
    }
}
