// Stand-in for the host's API type: a user's details from one auth module.
package jetbrains.jetpass.api.authority.details;

import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;

public interface UserDetails {
    AuthModule getAuthModule();

    EmailContact getEmail();
}
