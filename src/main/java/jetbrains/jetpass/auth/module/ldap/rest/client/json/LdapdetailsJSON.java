package jetbrains.jetpass.auth.module.ldap.rest.client.json;

/**
 * LDAP user details as the REST API writes them.
 */
public class LdapdetailsJSON {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
