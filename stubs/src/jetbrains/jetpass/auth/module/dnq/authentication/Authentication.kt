// Stand-in for the host's password authentication API.
package jetbrains.jetpass.auth.module.dnq.authentication

open class AuthenticationException(
    val code: String,
    message: String,
    cause: Throwable? = null,
    val params: Map<String, String> = emptyMap()
) : Exception(message, cause) {
    constructor(code: String, message: String, params: Map<String, String>) : this(code, message, null, params)
}

class UsernamePasswordCredentials(val username: String, val password: String)

interface PasswordAuthenticationHandler<T> {
    /** The user's details, or null when the credentials are not accepted. */
    @Throws(AuthenticationException::class)
    fun authenticate(credentials: UsernamePasswordCredentials): T?
}
