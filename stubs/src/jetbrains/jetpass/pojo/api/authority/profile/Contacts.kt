// Stand-in for the host's plain contact values.
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact

class EmailContactImpl(private val email: String?, private val verified: Boolean) : EmailContact {
    override fun getEmail() = email

    override fun isVerified() = verified
}

class JabberContactImpl(private val jabber: String?, private val verified: Boolean = false) : JabberContact {
    override fun getJabber() = jabber

    override fun isVerified() = verified
}
