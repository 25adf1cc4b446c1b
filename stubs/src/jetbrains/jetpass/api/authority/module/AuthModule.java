// Stand-in for the host's API type: an auth module.
package jetbrains.jetpass.api.authority.module;

public interface AuthModule {
    String getName();
}
