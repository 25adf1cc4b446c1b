/*
 * Wraps a NamingEnumeration so Kotlin's use can close it, passing every call to the wrapped
 * enumeration.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.client.authenticators

import java.io.Closeable

import javax.naming.NamingEnumeration

class NamingEnumerationCloseable<T>(private val origin: NamingEnumeration<T>) : NamingEnumeration<T> by origin, Closeable {

    override fun close() {
        origin.close()
    }
}
