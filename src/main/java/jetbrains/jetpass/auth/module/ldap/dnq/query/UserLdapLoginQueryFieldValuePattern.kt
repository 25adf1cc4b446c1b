/*
 * Defines a query value pattern that binds the "{userLdapLogin}" placeholder to the userId
 * property of LDAP user details; its readability filter decides which entities the pattern can
 * see.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.query

import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.dao.dnq.query.value.PropertyValuePattern
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

val userLdapLoginQueryFieldValuePattern: PropertyValuePattern<XdLdapUserDetails> =
    PropertyValuePattern(
        "{userLdapLogin}",
        "LDAP logins",
        XdLdapUserDetails::class.java.entityType,
        XdLdapUserDetails::userId,
        {
            // Only users allowed to read all accounts get suggestions
            filterIsReadable = {
                if (daoContainer.jetPassUserDAO.security.canReadAll()) {
                    // The incoming query is cast to the LDAP details type and returned unchanged,
                    // so every entry stays visible.
                    this as XdQuery<XdLdapUserDetails>
                } else {
                    // An empty query of the same entity type hides every entry while keeping the
                    // result type consistent.
                    emptyQuery(XdLdapUserDetails::class.java.entityType)
                }
            }
        }
    )
