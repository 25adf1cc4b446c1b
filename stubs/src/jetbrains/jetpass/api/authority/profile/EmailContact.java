// Stand-in for the host's API type: an email address and whether it is verified.
package jetbrains.jetpass.api.authority.profile;

public interface EmailContact {
    String getEmail();

    boolean isVerified();
}
