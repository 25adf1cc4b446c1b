package jetbrains.jetpass.auth.module.ldap.dnq.migration

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule

/**
 * Active Directory attribute names, set as defaults on each given module.
 */
val setDefaultAttributeNames: (XdLdapAuthModule) -> Unit = {
    it.fullNameAttributeName = "displayName"
    it.userIdAttributeName = "sAMAccountName"
    it.emailAttributeName = "mail"
}
