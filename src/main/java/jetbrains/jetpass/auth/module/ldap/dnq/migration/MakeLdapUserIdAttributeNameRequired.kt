/*
 * Fills in userIdAttributeName for every LDAP auth module where it is null or empty, inferring it
 * from the module's filter. apply selects those modules and assigns each one a name. A blank
 * filter gives "uid". Otherwise the distinct attribute names written as name=placeholder are
 * collected, and their count chooses one of three helpers. Each helper logs its choice and returns
 * the name to store.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators.LdapAuthenticator.Companion.USERNAME_PLACEHOLDER
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import mu.KotlinLogging

class MakeLdapUserIdAttributeNameRequired: PluggedMigrationImpl() {

    private val logger = KotlinLogging.logger {  }

    override fun apply() {
        // Captures the attribute names compared against the username placeholder, e.g. "uid" in "uid=%u"
        val pattern = "(\\w[\\w.-]*)=$USERNAME_PLACEHOLDER".toRegex()
        // Modules that already have a non-empty value are not selected, so running again changes
        // nothing.
        XdLdapAuthModule.filter { (it.userIdAttributeName eq null) or (it.userIdAttributeName eq "") }.asSequence().forEach { module ->
            val filter = module.filter

            module.userIdAttributeName = if (filter.isNullOrBlank()) {
                logger.info { "The ${module.name} module has neither filter nor userIdAttributeName properties set. Fixed: userIdAttributeName is set to 'uid'" }
                "uid"
            } else {
                // Example: "(|(uid=%u)(mail=%u)(uid=%u))" yields ["uid", "mail"] after distinct,
                // in order of appearance, so the many-placeholder helper runs and picks "uid".
                val matches = pattern.findAll(filter).mapNotNull { it.groups[1]?.value }.toList().distinct()
                when (matches.size) {
                    0 -> guessIdNameNoPlaceholder(module, filter)
                    1 -> guessIdNameSinglePlaceholder(module, filter, matches)
                    else -> guessIdNameManyPlaceholders(module, filter, matches)
                }
            }
        }
    }

    private fun guessIdNameNoPlaceholder(module: XdLdapAuthModule, filter: String): String {
        // Plain substring check, so sAMAccountName anywhere in the filter, even without the
        // placeholder, selects it.
        val idName = if (filter.contains("sAMAccountName")) "sAMAccountName" else "uid"
        logger.warn { "The ${module.name} module's filter '$filter' has no username placeholder. So we're doing an educated guess and set userIdAttributeName property to '$idName'" }
        return idName
    }

    private fun guessIdNameSinglePlaceholder(module: XdLdapAuthModule, filter: String, matches: List<String>): String {
        logger.info { "The ${module.name} module got the userIdAttributeName property set to '${matches.single()}' based on the filter value '$filter'" }
        // single() cannot throw here, because this helper is reached only when there is exactly
        // one match.
        return matches.single()
    }

    private fun guessIdNameManyPlaceholders(module: XdLdapAuthModule, filter: String, matches: List<String>): String {
        // Preference order is sAMAccountName, then uid, and otherwise the first name found in the
        // filter; for example, ["cn", "mail"] gives "cn".
        val idName = when {
            matches.contains("sAMAccountName") -> "sAMAccountName"
            matches.contains("uid") -> "uid"
            else -> matches.first()
        }
        logger.warn { "The ${module.name} module's filter '$filter' uses several different attributes with the placeholder '%u': $matches. So we're doing an educated guess and set userIdAttributeName property to '$idName'" }
        return idName
    }
}
