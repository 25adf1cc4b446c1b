// Stand-in for the host's duplicate-user finders: each plugin names the algorithms the host runs.
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntityType

abstract class FindUserDuplicatesPlugin {
    abstract val name: String
    abstract val algorithms: List<FindUserDuplicatesAlgorithm>
}

abstract class FindUserDuplicatesAlgorithm(val authModule: XdAuthModule)

class FindDuplicateAuthSettingEmailAlgorithm(authModule: XdAuthModule) : FindUserDuplicatesAlgorithm(authModule)

class FindDuplicateAuthSettingEmailUsernameAlgorithm(authModule: XdAuthModule) : FindUserDuplicatesAlgorithm(authModule)

/** Matches users by the name that nameOf reads from their details of the module. */
class FindDuplicateNameBaseAlgorithm<T : XdBaseUserDetails>(
    authModule: XdAuthModule,
    detailsType: XdEntityType<T>,
    val nameOf: (T) -> String?
) : FindUserDuplicatesAlgorithm(authModule)
