// Stand-in for the host's SSL contexts: one that trusts the JVM's trust store (javax.net.ssl.trustStore).
package jetbrains.jetpass.userManagement.persistence.ssl

import javax.net.ssl.SSLContext

class SSLContextFactory {
    fun getSSLContext(key: String?): SSLContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }
}
