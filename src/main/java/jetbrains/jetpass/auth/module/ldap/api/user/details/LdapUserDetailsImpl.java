/*
 * Holds one user's LDAP details in mutable fields with plain getters and setters, so a caller can
 * fill it step by step and pass it on as an LdapUserDetails. No setter checks its input, so any
 * field may stay null, and each setter stores the reference it is given.
 */
package jetbrains.jetpass.auth.module.ldap.api.user.details;

import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;

/**
 * Plain LDAP user details, as the directory client fills them and the deserializer builds them.
 */
public class LdapUserDetailsImpl implements LdapUserDetails {
    private String userid;
    private String fullName;
    private EmailContact email;
    private JabberContact jabber;
    /**
     * Kotlin code in this document reaches this field as vcsName through the getVCSName and
     * setVCSName pair.
     */
    private String VCSName;
    /**
     * LoginTest expects this to name the module that handled the login, and UserDetailsTest uses
     * it to choose which stored details to resolve.
     */
    private AuthModule authModule;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public EmailContact getEmail() {
        return email;
    }

    public void setEmail(EmailContact email) {
        this.email = email;
    }

    public JabberContact getJabber() {
        return jabber;
    }

    public void setJabber(JabberContact jabber) {
        this.jabber = jabber;
    }

    public String getVCSName() {
        return VCSName;
    }

    public void setVCSName(String VCSName) {
        this.VCSName = VCSName;
    }

    public AuthModule getAuthModule() {
        return authModule;
    }

    public void setAuthModule(AuthModule authModule) {
        this.authModule = authModule;
    }
}
