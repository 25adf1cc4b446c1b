// Stand-in for the host application's settings.
package jetbrains.jetpass.service.api

class JetPassMainApp {
    val auth = AuthSettings()

    class AuthSettings {
        var useOldLdapUserIdScheme = false
    }
}
