package jetbrains.jetpass.auth.module.ldap.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.JabberContact;

/**
 * A user's details as the LDAP directory gives them.
 */
public interface LdapUserDetails extends UserDetails {
    String getUserid();

    String getFullName();

    String getVCSName();

    JabberContact getJabber();
}
