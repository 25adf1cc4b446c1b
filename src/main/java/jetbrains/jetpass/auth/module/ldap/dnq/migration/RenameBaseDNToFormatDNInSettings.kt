/*
 * Moves each LDAP auth module with a non-empty legacy baseDN into the newer settings and then
 * clears baseDN. It builds formatDN from the filter and the old DN, and appends that DN to the URL
 * when the URL has none. RefactoringUtil.doUnit gets the selection lambda, the per-module action
 * and a count message.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package jetbrains.jetpass.auth.module.ldap.dnq.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.sun.jndi.ldap.LdapURL
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.asSequence
import mu.KLogging
import javax.naming.NamingException
import kotlin.sequences.asIterable

class RenameBaseDNToFormatDNInSettings : PluggedMigrationImpl() {

    companion object: KLogging()

    override fun apply() {
        RefactoringUtil.doUnit({
            XdLdapAuthModule.all().asSequence().filter { !it.baseDN.isNullOrEmpty() }.asIterable()
        }, {
            val oldDn = it.baseDN

            // A filter "uid=%u" and baseDN "dc=x,dc=com" give "uid=%u,dc=x,dc=com".
            it.formatDN = it.filter + "," + oldDn

            val url = it.url
            // An unparsable URL is logged and left as it is, but formatDN is still set and baseDN
            // still cleared.
            val ldapUrl = try {
                LdapURL(url)
            } catch (ex: NamingException) {
                logger.error("LDAP url is incorrect: $url - skipped", ex)
                null
            }

            if (ldapUrl != null && ldapUrl.dn.isNullOrEmpty()) {
                it.url = url.removeSuffix("/") + "/" + oldDn
            }
            // Once cleared, the module no longer passes the non-empty filter above.
            it.baseDN = null
        }, "Processed %d LDAP setting(s)")
    }

    /**
     * Reads and writes the stored "baseDN" property by name on the entity, giving null when it is
     * absent.
     */
    private var XdLdapAuthModule.baseDN: String?
        get() = PrimitiveAssociationSemantics.get(entity, "baseDN", String::class.java, null) as String?
        set(value) = PrimitiveAssociationSemantics.set(entity, "baseDN", value)

}
