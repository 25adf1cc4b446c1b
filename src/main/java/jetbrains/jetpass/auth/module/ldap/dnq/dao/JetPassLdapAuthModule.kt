/*
 * Presents a stored LDAP auth module entity through the LdapAuthModule interface. Each getter
 * reads one property of the wrapped xd entity inside legacyTransactional and returns it as stored.
 * The exception is the bind password, which is never read and always comes back as null. All other
 * behaviour, such as shared external-password handling, comes from
 * JetPassExternalPasswordAuthModule.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.dao

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalPasswordAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassLdapAuthModule(xdModule: XdLdapAuthModule, container: JetPassDAOContainer) : JetPassExternalPasswordAuthModule<XdLdapAuthModule>(xdModule, container), LdapAuthModule {
    override fun getFilter(): String? {
        // This getter, like the other xd-backed getters here, reads the property only inside the
        // legacyTransactional block and returns its value.
        return legacyTransactional {
            xd.filter
        }
    }

    override fun getFormatDN(): String? {
        return legacyTransactional {
            xd.formatDN
        }
    }

    override fun getVCSNameAttributeName(): String? {
        return legacyTransactional {
            xd.vcsNameAttributeName
        }
    }

    override fun getJabberAttributeName(): String? {
        return legacyTransactional {
            xd.jabberAttributeName
        }
    }

    override fun getEmailAttributeName(): String? {
        return legacyTransactional {
            xd.emailAttributeName
        }
    }

    /**
     * Unlike the other attribute-name getters, this one returns a non-null String.
     */
    override fun getUserIdAttributeName(): String {
        return legacyTransactional {
            xd.userIdAttributeName
        }
    }

    override fun getFullNameAttributeName(): String? {
        return legacyTransactional {
            xd.fullNameAttributeName
        }
    }

    /**
     * The Nothing? return type allows only null, so the stored bind password is never returned by
     * this class.
     */
    override fun getBindUserPassword(): Nothing? {
        return null
    }

    override fun getBindUserLogin(): String? {
        return legacyTransactional {
            xd.bindUserLogin
        }
    }

    override fun isUseBindUser(): Boolean {
        return legacyTransactional {
            xd.useBindUser
        }
    }

    /**
     * Passes the stored referralIgnored flag through as is.
     */
    override fun isReferralIgnored(): Boolean {
        return legacyTransactional {
            xd.referralIgnored
        }
    }


}
