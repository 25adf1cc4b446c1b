// Stand-in for the host's API view of a stored Jabber contact.
package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

class JetPassJabberContact(private val xd: XdJabberContact) : JabberContact {
    override fun getJabber(): String? = legacyTransactional { xd.jabber }

    override fun isVerified(): Boolean = legacyTransactional { xd.verified }
}
