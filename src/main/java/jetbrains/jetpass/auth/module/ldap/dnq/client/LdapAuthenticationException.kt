/*
 * Turns LDAP and JNDI failures into authentication exceptions that carry a string error code and a
 * readable message. tryParse follows a NamingException's cause chain with getVeryRootCause. It
 * maps unknown-host, communication and service-unavailable causes to AUTH_FAILED, maps a bad
 * search filter to INVALID_FILTER, and returns null for anything else. The other factory functions
 * build fixed exceptions for a failed user fetch and for a bind user whose DN or password is
 * missing or invalid. Every constructor delegates to AuthenticationException, either directly or
 * through the map form.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client

import java.net.ConnectException
import java.net.UnknownHostException

import javax.naming.CommunicationException
import javax.naming.NamingException
import javax.naming.ServiceUnavailableException
import javax.naming.directory.InvalidSearchFilterException

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class LdapAuthenticationException : AuthenticationException {
    constructor(code: String, message: String, cause: Throwable) : super(code, message, cause)
    constructor(code: String, message: String, params: Map<String, String>) : super(code, message, params)
    /**
     * Pairs are collected with toMap, so for a repeated key the last pair's value wins.
     */
    constructor(code: String, message: String, vararg params: Pair<String, String>) : this(code, message, params.toMap())
    constructor(code: String, message: String) : super(code, message)

    companion object {
        const val AUTH_FAILED = "ldap-auth-failed"
        const val USER_FETCH_FAILED = "ldap-user-fetch"
        const val BIND_USER_MISSING = "ldap-bind-user-missing"
        const val BIND_USER_INVALID = "ldap-bind-user-invalid"
        const val INVALID_FILTER = "ldap-invalid-filter"

        fun tryParse(source: NamingException): LdapAuthenticationException? {
            // With no cause, root is source itself, so a bare CommunicationException still reaches
            // its branch.
            val root = getVeryRootCause(source)

            return when (root) {
                is UnknownHostException -> LdapAuthenticationException(
                    AUTH_FAILED,
                    "Cannot connect to LDAP server. Host is unknown: ${root.message}", source
                )
                is CommunicationException -> LdapAuthenticationException(
                    AUTH_FAILED,
                    "Cannot connect to LDAP server. ${getCommunicationExceptionMessage(root)}",
                    source
                )
                is ServiceUnavailableException ->
                    LdapAuthenticationException(AUTH_FAILED, "LDAP service unavailable", source)

                is InvalidSearchFilterException ->
                    LdapAuthenticationException(INVALID_FILTER, "Error in the LDAP search filter: ${root.message}", source)
                else -> null
            }
        }

        // Any NamingException gets USER_FETCH_FAILED. When the message is null, the class name is
        // used, e.g. "LDAP failure: javax.naming.NamingException".
        fun cantGetUser(e: NamingException): LdapAuthenticationException =
            LdapAuthenticationException(
                USER_FETCH_FAILED,
                "LDAP failure: ${e.message ?: e.javaClass.name}",
                e
            )

        fun bindUserMissing(): LdapAuthenticationException =
            LdapAuthenticationException(
                BIND_USER_MISSING,
                "Binding via the bind user failed. " +
                    "Bind user DN or password is missing."
            )

        fun bindUserInvalid(): LdapAuthenticationException =
            LdapAuthenticationException(
                BIND_USER_INVALID,
                "Binding via the bind user failed. " +
                    "Bind user DN or password is invalid."
            )

        // Example: a ConnectException cause with "Connection timed out: connect" gives "<message>
        // connection timed out". Any other cause appends its own message after a space. With no
        // cause, the exception's message is used, or "unknown host" if that is null.
        private fun getCommunicationExceptionMessage(ex: CommunicationException): String {
            val rootCause: Throwable? = ex.rootCause
            return when {
                rootCause == null -> ex.message ?: "unknown host"
                rootCause is ConnectException &&
                    rootCause.message?.contains("Connection timed out: connect") == true -> "${ex.message} connection timed out"
                else -> ex.message + (rootCause.message?.let { " $it" } ?: "")
            }
        }

        // Only causes are tested, never the exception passed in. Example: NamingException →
        // NamingException → ConnectException returns the ConnectException. The walk stops early at
        // the first CommunicationException cause, even if it has deeper causes.
        private fun getVeryRootCause(exception: NamingException): Throwable {
            val cause = exception.cause
            if (cause == null) return exception
            if (cause is CommunicationException) return cause
            if (cause is NamingException) return getVeryRootCause(cause)
            return cause
        }
    }
}
