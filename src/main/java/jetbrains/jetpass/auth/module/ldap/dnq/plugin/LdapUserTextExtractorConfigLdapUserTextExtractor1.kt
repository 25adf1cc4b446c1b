package jetbrains.jetpass.auth.module.ldap.dnq.plugin

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

/**
 * Text extraction covers only the LDAP user's id and full name.
 */
val ldapUserTextProperties: (builder: TextExtractorBuilder<XdLdapUserDetails>) -> Unit = {
    it.prop(XdLdapUserDetails::userId)
    it.prop(XdLdapUserDetails::fullName)
}
