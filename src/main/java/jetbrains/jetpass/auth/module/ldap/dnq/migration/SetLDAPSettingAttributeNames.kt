/*
 * Migrates stored LDAP modules that have no user ID attribute name by giving each the names
 * displayName, sAMAccountName and mail, passing the query and the setter to RefactoringUtil.doUnit
 * with a message template.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlin.sequences.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * A lambda, so the query for modules whose userIdAttributeName is null is built anew each time it
 * is invoked.
 */
val ldapModulesWithoutUserIdAttribute = {
    XdLdapAuthModule.query(XdLdapAuthModule::userIdAttributeName eq null)
            .asSequence().asIterable()
}

/**
 * Overwrites all three names, including a full name or email attribute already set on the module.
 */
val setDefaultAttributeNames: (XdLdapAuthModule) -> Unit = {
    it.fullNameAttributeName = "displayName"
    it.userIdAttributeName = "sAMAccountName"
    it.emailAttributeName = "mail"
}

class SetLDAPSettingAttributeNames : PluggedMigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(ldapModulesWithoutUserIdAttribute, setDefaultAttributeNames, "Set attribute names in %d LDAP setting(s)")
    }
}
