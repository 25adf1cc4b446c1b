package jetbrains.jetpass.auth.module.ldap.rest.client.api;

import jetbrains.jetpass.api.authority.module.ExternalPasswordAuthModule;

/**
 * The LDAP module as the host's API shows it. The flags are boxed: null means "not given".
 */
public interface LdapAuthModule extends ExternalPasswordAuthModule {
    String getFilter();

    String getFormatDN();

    String getVCSNameAttributeName();

    String getJabberAttributeName();

    String getEmailAttributeName();

    String getUserIdAttributeName();

    String getFullNameAttributeName();

    String getBindUserLogin();

    String getBindUserPassword();

    Boolean isUseBindUser();

    Boolean isReferralIgnored();
}
