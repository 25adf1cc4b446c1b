// Stand-in for the host's API type: a Jabber address and whether it is verified.
package jetbrains.jetpass.api.authority.profile;

public interface JabberContact {
    String getJabber();

    boolean isVerified();
}
