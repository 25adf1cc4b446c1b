package jetbrains.jetpass.auth.module.ldap.rest.client.json;

/**
 * The LDAP module as the REST API writes it.
 */
public class LdapauthmoduleJSON {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
