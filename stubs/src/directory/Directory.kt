// Stand-in for the LDAP directory the module logs in to: UnboundID's in-memory server on localhost,
// loaded from an LDIF, with an ldap:// port and an ldaps:// port. The ldaps certificate is
// self-signed and written to a trust store for the JVMs that connect (javax.net.ssl.trustStore).
package directory

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import com.unboundid.util.ssl.KeyStoreKeyManager
import com.unboundid.util.ssl.SSLUtil
import com.unboundid.util.ssl.cert.ManageCertificates
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

fun startDirectory(ldif: String, trustStore: String, ldapPort: Int = 0, ldapsPort: Int = 0): InMemoryDirectoryServer {
    val keyStoreFile = File.createTempFile("directory-keystore", ".jks").apply { delete() }
    ManageCertificates.main(
        null, null, System.err, "generate-self-signed-certificate", "--keystore", keyStoreFile.path,
        "--keystore-password", "changeit", "--keystore-type", "JKS", "--alias", "directory", "--subject-dn", "CN=localhost",
        "--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1"
    )
    val keyStore = KeyStore.getInstance("JKS").apply { keyStoreFile.inputStream().use { load(it, "changeit".toCharArray()) } }
    KeyStore.getInstance("JKS").apply {
        load(null, null)
        setCertificateEntry("directory", keyStore.getCertificate("directory"))
        File(trustStore).apply { parentFile?.mkdirs() }.outputStream().use { store(it, "changeit".toCharArray()) }
    }
    val ssl = SSLUtil(KeyStoreKeyManager(keyStoreFile, "changeit".toCharArray(), "JKS", null), null)
    val localhost = InetAddress.getLoopbackAddress()
    val config = InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
        // With the schema set to null, UnboundID's in-memory server checks no entry against a
        // schema. The LDIF may therefore hold entries that a directory enforcing its schema would
        // reject.
        schema = null
        setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", localhost, ldapPort, null),
            InMemoryListenerConfig.createLDAPSConfig("ldaps", localhost, ldapsPort, ssl.createSSLServerSocketFactory(), null)
        )
    }
    return InMemoryDirectoryServer(config).apply {
        importFromLDIF(true, ldif)
        startListening()
    }
}

/** Arguments: ldapPort=10389 ldapsPort=10636 ldif=stubs/directory.ldif trustStore=target/directory-truststore.jks */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = startDirectory(
        options["ldif"] ?: "stubs/directory.ldif",
        options["trustStore"] ?: "target/directory-truststore.jks",
        options["ldapPort"]?.toInt() ?: 10389,
        options["ldapsPort"]?.toInt() ?: 10636
    )
    println("ldap://localhost:${server.getListenPort("ldap")}/dc=example,dc=com")
    println("ldaps://localhost:${server.getListenPort("ldaps")}/dc=example,dc=com")
    Thread.currentThread().join()
}
