// Stand-in for the host's API type: an auth module that checks passwords on an outside server.
package jetbrains.jetpass.api.authority.module;

public interface ExternalPasswordAuthModule extends AuthModule {
    String getServerUrl();
}
