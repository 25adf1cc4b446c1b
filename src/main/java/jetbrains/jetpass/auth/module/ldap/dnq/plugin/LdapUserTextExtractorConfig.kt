/*
 * Registers a Spring bean that builds a TextExtractor for stored LDAP user details over their
 * userId and fullName properties.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.plugin

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractor
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Adding or removing a prop call here changes which of the details' properties the extractor is
 * given.
 */
val ldapUserTextProperties: (builder: TextExtractorBuilder<XdLdapUserDetails>) -> Unit = {
    it.prop(XdLdapUserDetails::userId)
    it.prop(XdLdapUserDetails::fullName)
}

@Configuration
open class LdapUserTextExtractorConfig {
    /**
     * Hands the properties above to the host's text extraction of LDAP user details.
     */
    @Bean
    open fun ldapUserTextExtractor() = TextExtractor(XdLdapUserDetails, ldapUserTextProperties)
}
