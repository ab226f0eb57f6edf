// Stand-in for MSAL's client (the B2C sign-in service can't be reached here): signs in a local test account with an
// unsigned id token and keeps accounts in MSAL's credential-cache SharedPreferences, so they outlive the process.
package com.microsoft.identity.client

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalServiceException
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.Date

class PublicClientApplication private constructor(private val context: Context, private val clientId: String) :
    IMultipleAccountPublicClientApplication {

    private val mainHandler = Handler(Looper.getMainLooper())

    // Account id -> its latest id token
    private val cache: SharedPreferences
        get() = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE)

    override fun getAccounts(callback: IPublicClientApplication.LoadAccountsCallback) {
        val accounts: MutableList<IAccount> = cache.all.toSortedMap().map { (id, token) -> Account(id, token as String) }.toMutableList()
        mainHandler.post { callback.onTaskCompleted(accounts) }
    }

    /**
     * Signs in the test account: user id from the system property "msal.user" (default "fan1"), display name from
     * "msal.name" (default the user id capitalised), policy from the authority. Fails once instead when a test has
     * set nextInteractiveError.
     */
    override fun acquireToken(parameters: AcquireTokenParameters) {
        val error = nextInteractiveError
        if (error != null) {
            nextInteractiveError = null
            mainHandler.post { parameters.callback?.onError(MsalServiceException(error, "$error: the sign-in service refused the request")) }
            return
        }
        // The activity, prompt and extra query parameters are ignored here; MSAL uses them to open
        // its sign-in page and, with Prompt.LOGIN, to ask for credentials again.
        val user = System.getProperty("msal.user", "fan1")
        val policy = (parameters.authority ?: "").trimEnd('/').substringAfterLast('/')
        val claims = JSONObject()
            .put("sub", user)
            .put("name", System.getProperty("msal.name") ?: user.replaceFirstChar { it.titlecase() })
            .put("emails", JSONArray().put("$user@example.com"))
            .put("tfp", policy)
            .put("aud", clientId)
        signIn("$user-${policy.lowercase()}", claims, parameters.scopes, parameters.callback)
    }

    /**
     * Renews the token of a stored account; fails with "no_account_found" when the account is not stored.
     */
    override fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters) {
        // Every call issues a new token, whereas MSAL returns the cached access token while it is
        // still valid.
        val id = parameters.account?.id
        val token = id?.let { cache.getString(it, null) }
        if (token == null) {
            mainHandler.post { parameters.callback?.onError(MsalClientException("no_account_found", "no_account_found: no stored account for this request")) }
            return
        }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        signIn(id, claims, parameters.scopes, parameters.callback)
    }

    override fun removeAccount(account: IAccount?, callback: IMultipleAccountPublicClientApplication.RemoveAccountCallback) {
        account?.let { cache.edit().remove(it.id).apply() }
        mainHandler.post { callback.onRemoved() }
    }

    // Issues a new id token valid for an hour, stores it for the account and reports the result
    private fun signIn(id: String, claims: JSONObject, scopes: List<String>, callback: AuthenticationCallback?) {
        val now = System.currentTimeMillis() / 1000
        claims.put("iat", now).put("exp", now + 3600)
        val idToken = jwt(claims)
        cache.edit().putString(id, idToken).apply()
        val accessToken = jwt(JSONObject(claims.toString()).put("scp", scopes.joinToString(" ")))
        val result = AuthenticationResult(Account(id, idToken), accessToken, Date((now + 3600) * 1000))
        mainHandler.post { callback?.onSuccess(result) }
    }

    // Unsigned JWT: header {"alg":"none","typ":"JWT"}, the claims, an empty signature
    private fun jwt(claims: JSONObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray()) + "."
    }

    private class Account(override val id: String, override val idToken: String?) : IAccount

    private class AuthenticationResult(override val account: IAccount, override val accessToken: String, override val expiresOn: Date) :
        IAuthenticationResult

    companion object {
        private const val CACHE = "com.microsoft.identity.client.account_credential_cache"

        // A test sets a B2C error code (e.g. "AADB2C90118"); the next interactive sign-in fails with it, once.
        @JvmStatic
        var nextInteractiveError: String? = null

        /**
         * Reads the JSON configuration (needs "client_id") from the raw resource; reports onError if it can't.
         */
        @JvmStatic
        fun createMultipleAccountPublicClientApplication(
            context: Context,
            configFileResourceId: Int,
            listener: IPublicClientApplication.IMultipleAccountApplicationCreatedListener
        ) {
            val handler = Handler(Looper.getMainLooper())
            try {
                val config = JSONObject(context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() })
                val application = PublicClientApplication(context.applicationContext, config.getString("client_id"))
                handler.post { listener.onCreated(application) }
            } catch (e: Exception) {
                handler.post { listener.onError(MsalClientException("invalid_configuration", "invalid_configuration: ${e.message}")) }
            }
        }
    }
}
