package jetbrains.jetpass.auth.module.ldap.dnq.client;

import javax.net.SocketFactory;

/**
 * JNDI loads this class by its name and asks its static getDefault() for the socket factory; it
 * gives the one that set() stored for the bind on this thread.
 */
public abstract class LDAPSSLContextFactoryHolder extends SocketFactory {
    private static final ThreadLocal<SocketFactory> FACTORY = new ThreadLocal<>();

    public static SocketFactory getDefault() {
        return FACTORY.get();
    }

    public static void set(SocketFactory factory) {
        FACTORY.set(factory);
    }

    public static void unset() {
        FACTORY.remove();
    }
}
