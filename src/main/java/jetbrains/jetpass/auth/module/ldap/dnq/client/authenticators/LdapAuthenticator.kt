/*
 * Authenticates a user against an LDAP directory through JNDI. It binds with credentials chosen by
 * a subclass, searches the whole subtree for the user's entry using a filter built from the
 * username, and then has the subclass check the password against the found DN. Only after that
 * check passes are selected attributes mapped into LdapUserDetailsImpl. The bound context and the
 * search enumeration are wrapped as Closeable so `use` releases them, and an SSL socket factory
 * placed in LDAPSSLContextFactoryHolder is removed when the context closes. NamingExceptions from
 * binding, searching and reading results are logged and rethrown as LdapAuthenticationException.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators

import java.io.Closeable
import java.util.Hashtable
import javax.naming.NamingEnumeration
import javax.naming.NamingException
import javax.naming.AuthenticationException
import javax.naming.Context
import javax.naming.directory.Attributes
import javax.naming.directory.DirContext
import javax.naming.directory.InitialDirContext
import javax.naming.directory.InvalidSearchFilterException
import javax.naming.directory.SearchControls
import javax.naming.directory.SearchResult
import jetbrains.jetpass.auth.module.ldap.api.user.details.LdapUserDetailsImpl
import jetbrains.jetpass.auth.module.ldap.dnq.client.LDAPSSLContextFactoryHolder
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapAuthenticationException
import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapClientImpl
import jetbrains.jetpass.auth.module.ldap.dnq.client.escapeLdapFilterValue
import jetbrains.jetpass.auth.module.ldap.dnq.client.fixLdapFilter
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.JabberContactImpl
import mu.KLogger
import mu.KotlinLogging

/**
 * Subclasses supply the bind credentials, the per-user password check and the start log. When
 * useOldUserIdScheme is set, the user id is the login name typed by the user, not the directory
 * attribute.
 */
abstract class LdapAuthenticator(val authSetting: XdLdapAuthModule, private val useOldUserIdScheme: Boolean) {
    fun authenticate(usernameWithDomain: String, password: String): LdapUserDetailsImpl? {
        // A domain prefix is dropped, so "CORP\jdoe" becomes "jdoe". A name without a backslash is
        // kept whole.
        val username = usernameWithDomain.substringAfter("\\")
        logAuthenticationStart(username)
        val bindCredentials = getBindCredentials(username, password)
        // A null context means the bind was rejected, and then authenticate returns null.
        // Otherwise the context is closed after the search, and closing it also unsets the SSL
        // holder.
        return bindUser(bindCredentials)?.use { ctx ->
            val (filter, results) = searchRecordByUsername(ctx, username)
            // The enumeration is closed before the enclosing context.
            results.use {
                readDetails(username, password, filter, results)
            }
        }
    }

    private fun readDetails(
        username: String,
        password: String,
        filter: String,
        results: NamingEnumerationCloseable<SearchResult>
    ) =
        withNamingExceptionHandling("Read search results") {
            // An empty result or a failed enumeration yields null, which is treated as an unknown
            // user.
            if (!results.hasMoreSafe()) {
                logger.debug { "No user was found by query [$filter]" }
                null
            } else {
                val searchResult = results.next()
                // Only the first entry is used, so a filter that matches several users
                // authenticates against whichever entry comes first.
                if (results.hasMoreSafe()) {
                    logger.warn { "Multiple results are not supported. Filter: $filter. Only the first entry will be fetched." }
                }
                val userDn = searchResult.nameInNamespace
                // The bind alone does not prove the user's password. The subclass checks the
                // password against the found entry's full DN, and a false result gives null.
                if (!authenticateUser(userDn, password)) {
                    logger.debug { "User [$userDn] was found but the provided password is wrong" }
                    null
                } else {
                    retrieveAttributes(searchResult, username)
                }
            }
        }

    abstract fun getBindCredentials(username: String, password: String): BindCredentials

    abstract fun authenticateUser(userCn: String, password: String): Boolean

    abstract fun logAuthenticationStart(username: String)

    private fun retrieveAttributes(
        searchResult: SearchResult,
        username: String
    ): LdapUserDetailsImpl {
        val attributes = searchResult.attributes
        return LdapUserDetailsImpl().apply {
            // For example, when the user id attribute holds "u123" and the login was "jdoe", the
            // new scheme yields "u123". If that attribute is missing or unset, it falls back to
            // "jdoe".
            userid = if (useOldUserIdScheme) {
                username
            } else {
                attributes.getSingleAttributeValue(authSetting.userIdAttributeName) ?: username
            }
            // All values of a multi-valued name attribute are kept, joined with ", ".
            fullName = attributes.getConcatenatedAttributeValue(authSetting.fullNameAttributeName)
            attributes.getSingleAttributeValue(authSetting.emailAttributeName)?.let { email = EmailContactImpl(it, true) }
            attributes.getSingleAttributeValue(authSetting.jabberAttributeName)?.let { jabber = JabberContactImpl(it, true) }
            vcsName = attributes.getSingleAttributeValue(authSetting.vcsNameAttributeName)
        }
    }

    private fun searchRecordByUsername(ctx: DirContext, username: String): Pair<String, NamingEnumerationCloseable<SearchResult>> {
        return searchRecord(ctx, constructSearchFilter(username))
    }

    private fun searchRecord(ctx: DirContext, rawFilter: String) =
        withNamingExceptionHandling("Search user in the tree") {
            val controls = SearchControls().apply {
                searchScope = SearchControls.SUBTREE_SCOPE
                // Only the configured attributes are requested. listOfNotNull drops unset names
                // but keeps empty strings.
                returningAttributes = listOfNotNull(
                    authSetting.emailAttributeName,
                    authSetting.fullNameAttributeName,
                    authSetting.jabberAttributeName,
                    authSetting.vcsNameAttributeName,
                    authSetting.userIdAttributeName
                ).toTypedArray()
            }
            val filter = fixLdapFilter(rawFilter)
            logger.info { "Searching by the filter: $filter" }
            try {
                // The empty name searches from the context's root, which is the base given in the
                // provider URL.
                val enumeration = ctx.search("", filter, controls)
                filter to enumeration.asCloseable()
            } catch (e: InvalidSearchFilterException) {
                logger.warn { "Provided filter $filter expression is invalid" }
                throw e
            }
        }

    private fun constructSearchFilter(username: String): String {
        // The username is escaped before substitution. Every "%u" in the configured filter is
        // replaced, so "(&(objectClass=person)(uid=%u))" with "jdoe" gives
        // "(&(objectClass=person)(uid=jdoe))". A null or empty filter falls back to
        // "<userIdAttributeName>=jdoe".
        val value = escapeLdapFilterValue(username)
        return authSetting.filter
            ?.takeIf { it.isNotEmpty() }
            ?.replace(USERNAME_PLACEHOLDER, value)
            ?: "${authSetting.userIdAttributeName}=$value"
    }

    /**
     * This method is open so subclasses can change how the connection is made. It returns null
     * only on AuthenticationException.
     */
    protected open fun bindUser(credentials: BindCredentials): CloseableDirContext? =
        withNamingExceptionHandling("Bind user") {
            try {
                val env = Hashtable<String, Any>().apply {
                    put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory")
                    put(Context.SECURITY_AUTHENTICATION, "simple")
                    put(Context.PROVIDER_URL, authSetting.url)
                    put(Context.SECURITY_PRINCIPAL, credentials.username)
                    put(Context.SECURITY_CREDENTIALS, credentials.password)
                    // Referrals are either ignored or followed, depending on the setting.
                    put(Context.REFERRAL, if (authSetting.referralIgnored) "ignore" else "follow")
                    // The JNDI LDAP provider reads these timeouts as strings of milliseconds.
                    put("com.sun.jndi.ldap.connect.timeout", authSetting.connectionTimeout.toString())
                    put("com.sun.jndi.ldap.read.timeout", authSetting.readTimeout.toString())
                }
                val sslContext = authSetting.sslContext
                if (sslContext != null) {
                    // JNDI creates sockets through the named factory class. The holder must
                    // therefore be given the factory before InitialDirContext opens the
                    // connection.
                    env["java.naming.ldap.factory.socket"] = LDAPSSLContextFactoryHolder::class.java.name
                    LDAPSSLContextFactoryHolder.set(sslContext.socketFactory)
                }
                // The close action removes the factory from the holder only when one was set.
                val context = InitialDirContext(env).asCloseable({
                    if (sslContext != null) {
                        LDAPSSLContextFactoryHolder.unset()
                    }
                })
                logger.info { "Bind with [${credentials.username}] is successful" }
                context
            } catch (ex: AuthenticationException) {
                logger.info(ex) { "LDAP can't bind [${credentials.username}]: ${ex.message}" }
                null // Bind failed
            }
        }

    /**
     * Runs a step and maps any NamingException to a parsed LdapAuthenticationException. If parsing
     * fails, it falls back to cantGetUser.
     */
    private fun <T> withNamingExceptionHandling(message: String, action: () -> T): T {
        return try {
            action()
        } catch (ex: NamingException) {
            logger.warn(ex) { "$message failed" }
            throw LdapAuthenticationException.tryParse(ex) ?: LdapAuthenticationException.cantGetUser(ex)
        }
    }

    private fun DirContext.asCloseable(vararg beforeCloseActions: () -> Unit) = CloseableDirContext(this, *beforeCloseActions)

    private fun <T> NamingEnumeration<T>.asCloseable() = NamingEnumerationCloseable(this)

    /**
     * Delegates every DirContext call to the wrapped context and adds close(). Before-close
     * actions run before the context itself closes.
     */
    protected class CloseableDirContext(
        private val context: DirContext,
        private vararg val beforeCloseActions: () -> Unit
    ) : Closeable, DirContext by context {

        override fun close() {
            try {
                beforeCloseActions.forEach { it.invoke() }
                context.close()
            } catch (ex: NamingException) {
                // A NamingException while closing is logged, not thrown, so a failure during
                // cleanup does not mask the authentication result.
                logger.error(ex) { "LDAP failure when closing the DirContext" }
            }
        }
    }

    companion object {
        const val USERNAME_PLACEHOLDER = "%u"

        val logger: KLogger = KotlinLogging.logger(LdapClientImpl::class.java.simpleName)

        /**
         * Returns null for an unset or empty name, a missing attribute, or an attribute with no
         * values.
         */
        private fun Attributes.getConcatenatedAttributeValue(attributeName: String?): String? {
            return if (attributeName == null || attributeName.isEmpty()) {
                null
            } else {
                get(attributeName)?.let { attr ->
                    @Suppress("UNCHECKED_CAST")
                    val enumeration = attr.all as NamingEnumeration<String>
                    if (!enumeration.hasMoreSafe()) {
                        null
                    } else {
                        enumeration.asSequence().joinToString(", ")
                    }
                }
            }
        }

        /**
         * Returns the first value only and warns if more exist. Like the method above, it returns
         * null when the name is unset, the attribute is missing, or there are no values.
         */
        private fun Attributes.getSingleAttributeValue(attributeName: String?): String? {
            return if (attributeName == null || attributeName.isEmpty()) {
                null
            } else {
                get(attributeName)?.let { attr ->
                    @Suppress("UNCHECKED_CAST")
                    val allValues = attr.all as NamingEnumeration<String>
                    if (allValues.hasMoreSafe()) {
                        val firstValue = allValues.next()
                        if (allValues.hasMoreSafe()) {
                            logger.warn { "Multiple $attributeName are not supported" }
                        }
                        firstValue
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * An error while fetching counts as the end of the enumeration. Callers then work with
         * whatever was already read instead of failing.
         */
        private fun <T> NamingEnumeration<T>.hasMoreSafe() = try {
            hasMore()
        } catch (ex: NamingException) {
            logger.warn(ex) { "Error while fetching more results from LDAP: ${ex.message}" }
            false
        }
    }
}
