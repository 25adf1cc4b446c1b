/*
 * Registers a Spring component that supplies duplicate-user detection algorithms for LDAP
 * authentication. Each read of the algorithms list loads every XdLdapAuthModule and creates three
 * algorithms for each module. Two algorithms take only the module. The third also takes
 * XdLdapUserDetails and compares the userId of each LDAP user detail. All are flattened into one
 * list, in module order.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateNameBaseAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesPlugin

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

@Component
class LdapFindUserDuplicatesPlugin : FindUserDuplicatesPlugin() {

    override val name = "LDAP Authentication"

    /**
     * Recomputed on every access, so the list follows the modules stored at that moment; with no
     * LDAP modules it is empty.
     */
    override val algorithms: List<FindUserDuplicatesAlgorithm>
        get() = XdLdapAuthModule.all().asSequence().flatMap {
            sequenceOf(
                    FindDuplicateAuthSettingEmailAlgorithm(it),
                    FindDuplicateAuthSettingEmailUsernameAlgorithm(it),
                    FindDuplicateNameBaseAlgorithm(it, XdLdapUserDetails) { userDetails -> userDetails.userId }
            )
        }.toList()

}
