package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlin.sequences.asIterable

/**
 * Modules with no user id attribute set; the query runs anew on each call.
 */
val ldapModulesWithoutUserIdAttribute = {
    XdLdapAuthModule.query(XdLdapAuthModule::userIdAttributeName eq null)
            .asSequence().asIterable()
}
