/*
 * Wraps the MSAL multiple-account client to sign users in, run sign-up and recovery flows, refresh
 * tokens and sign out, keeping the current account in this object and the latest token result in
 * Utils.authResult. initAuth must run first, because it fills scopes and mContext and creates
 * Utils.clientApp, and every other call reaches MSAL only through those. Interactive and silent
 * requests each report through an AuthenticationCallback built here. On success both callbacks
 * store the result and account, fetch a fan code through ApiService.getFanCode, push it to Emarsys
 * and then call completion(true). Error messages from the interactive flow can redirect into the
 * password, email, fan-code recovery or sign-up flows, which reuse the silent callback.
 */
package com.solvotia.player

import android.app.Activity
import android.content.Context
import android.util.Log
import android.util.Pair
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.emarsys.Emarsys
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.solvotia.player.analytics.Analytics
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

object AuthHelpers{

    /**
     * Log tag used by every log line in this object.
     */
    val TAG: String = AuthHelpers::class.java.simpleName
    /**
     * Filled by initAuth from SCOPES split on single spaces. Each token request dereferences it
     * with !!, so a request made before initAuth throws and lands in that method's catch block.
     */
    private var scopes: Array<String>? = null
    /**
     * Context from the last initAuth call, used only for sending analytics events, and held for
     * the life of this object.
     */
    private var mContext: Context? = null
    /**
     * The signed-in account. It is set from the cache in initAuth and from each successful token
     * result, and cleared on logout, clearAuthData, a failed silent login in updateTokenUI and the
     * password-reset flow; userLoggedIn and the silent paths read it.
     */
    private var account: IAccount? = null
    /**
     * Reset to false at the start of login and set true only when a sign-in error routes the user
     * into sign-up; other code can read it to learn which path was taken.
     */
    var signupFromSignin = false
    // One request queue, with its worker threads, serves every callAPI
    private var apiQueue: RequestQueue? = null


    /**
     * Receives true once the client is created, whether or not loading the cached accounts worked,
     * and false if creation failed or a client already existed.
     */
    interface InitAuthCallback {
        fun InitFinished(success: Boolean)
    }

    /**
     * Receives true only after MSAL removes the account and the local state has been cleared.
     */
    interface LogoutCallback {
        fun LogoutFinished(success: Boolean)
    }

    /**
     * Returns the first account whose id contains the lowercased policy name.
     */
    fun getUserByPolicy(users: List<IAccount>, policy: String): IAccount? {
        // Lowercasing uses the device's default locale, and the match is a substring test on the
        // raw account id. An empty policy therefore matches the first user, and an empty list
        // returns null.
        for (user in users) {
            if (user.id.contains(policy.lowercase(Locale.getDefault()))) {
                return user
            }
        }

        return null
    }

    /**
     * Creates the PublicClientApplication if needed and loads the cached account.
     */
    fun initAuth(context: Context, callback: InitAuthCallback)  {
        mContext  = context
        // Scopes are rebuilt on every call, even when the client already exists.
        scopes = SCOPES.split(" ").toTypedArray()

        /**
         * Creates a PublicClientApplication object with res/raw/auth_config_b2c.json
         */
        if (Utils.clientApp == null) {
            // The client is created asynchronously from the raw JSON config, so in this branch
            // callback fires only from one of the listener methods, never from this method
            // directly.
            PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.auth_config_b2c, object :
                    IPublicClientApplication.IMultipleAccountApplicationCreatedListener {
                override fun onCreated(application: IMultipleAccountPublicClientApplication) {
                    Utils.clientApp = application
                    Utils.clientApp?.getAccounts(object : IPublicClientApplication.LoadAccountsCallback{
                        override fun onTaskCompleted(result: MutableList<IAccount>?) {
                            // Only the first cached account is kept. With none cached, account
                            // becomes null, so a later login must go interactive.
                            account = result?.firstOrNull()
                            callback.InitFinished(true)
                        }
                        override fun onError(exception: MsalException?) {
                            // A failure to read the cached accounts still reports true, and
                            // account keeps whatever value it had.
                            callback.InitFinished(true)
                        }
                    })
                }

                override fun onError(exception: MsalException?) {
                    Log.e(TAG, "MSAL Error: " + exception?.localizedMessage)
                    callback.InitFinished(false)
                }
            })
        } else {
            // An existing client is left as it is, no accounts are reloaded, and false is
            // reported.
            callback.InitFinished(false)
        }
    }

    /**
     * With a cached account it tries a silent token first. Without one it starts the interactive
     * sign-in, unless silent is true, in which case it reports failure at once. Example:
     * updateTokenUI with no result and no account calls login with silent true and gets
     * completion(false) without any UI.
     */
    fun login(activity: Activity, silent: Boolean, completion: ((success: Boolean) -> Unit)) {

        signupFromSignin = false

        try {
            /**
             * Get the user that has been cached as signed-in.
             */
            if(account == null) {
                if(!silent) {
                    // Interactive sign-in forces the login prompt and sends an extra query
                    // parameter. Its callback can redirect into recovery or sign-up flows based on
                    // the error message.
                    Utils.clientApp?.acquireToken(AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                            .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_SIGNUP_SIGNINACTDYN"))
                            .withScopes(scopes!!.asList())
                            .withPrompt(Prompt.LOGIN)
                            .withCallback(getAuthInteractiveCallback(activity, completion))
                            .withAuthorizationQueryStringParameters(listOf(Pair("FAAppToken", "FAPM"))).build())
                }
                else{
                    completion(false)
                }
            } else {
                // The silent path uses the silent callback. Most of its errors report false, one
                // message returns without calling completion at all, and another opens the
                // fan-code recovery flow.
                Utils.clientApp?.acquireTokenSilentAsync(AcquireTokenSilentParameters.Builder()
                        .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_SIGNUP_SIGNINACTDYN"))
                        .forAccount(account)
                        .withScopes(scopes!!.asList())
                        .withCallback(getAuthSilentCallback(activity, completion))
                        .build())
            }
        } catch (e: Exception) {
            // Failures thrown while starting the request, such as scopes being null before
            // initAuth, are logged, sent as a login_error event and reported as false.
            Log.d(TAG, "MSAL Exception Generated while login users: $e")
            com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "login_error", "Error", e.localizedMessage)
            completion(false)
        }
    }

    /**
     * Starts the password-reset policy interactively and takes no completion. Its callback only
     * clears account whenever it reports, after success or failure alike, so the user must sign in
     * again afterwards.
     */
    fun forgotPassword(activity: Activity){
        try {
            Utils.clientApp?.acquireToken(AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                    .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_PWRESETCUSTOMOTPPFF_STR"))
                    .withScopes(scopes!!.asList())
                    .withPrompt(Prompt.LOGIN)
                    .withCallback(getAuthSilentCallback(activity){
                        account = null
                    })
                    .withAuthorizationQueryStringParameters((listOf(Pair("FAAppToken", "FAPM")))).build())

        } catch (e: Exception) {
            // Errors thrown while starting the request are only logged, and nothing reaches the
            // caller.
            Log.d(TAG, "MSAL Exception Generated while getting users: $e")
        }
    }

    /**
     * Runs the email-recovery policy interactively and passes completion straight through, so a
     * success signs the user in like a normal login, including the fan-code lookup.
     */
    fun forgotEmail(activity: Activity, completion: ((success: Boolean) -> Unit)){
        try {
            Utils.clientApp?.acquireToken(AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                    .fromAuthority(String.format(AUTHORITY, TENANT, "b2c_1a_signup_signinprofileeditcustomotpfancodev3js"))
                    .withScopes(scopes!!.asList())
                    .withPrompt(Prompt.LOGIN)
                    .withCallback(getAuthSilentCallback(activity, completion))
                    .withAuthorizationQueryStringParameters((listOf(Pair("FAAppToken", "FAPM")))).build())

        } catch (e: Exception) {
            // The caller's completion is not called when starting the request throws.
            Log.d(TAG, "MSAL Exception Generated while getting users: $e")
        }
    }

    fun forgotFanCode(activity: Activity, completion: ((success: Boolean) -> Unit)){
        try {
            Utils.clientApp?.acquireToken(AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                    .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_FARECOVERYCUSTOMOTPPFF_STRUIVER"))
                    .withScopes(scopes!!.asList())
                    .withPrompt(Prompt.LOGIN)
                    .withCallback(getAuthSilentCallback(activity) {
                        // Completion is forwarded only on success; a failed or cancelled recovery
                        // calls nothing back.
                        if(it) {
                            completion(it)
                        }
                    })
                    .withAuthorizationQueryStringParameters((listOf(Pair("FAAppToken", "FAPM")))).build())

        } catch (e: Exception) {
            Log.d(TAG, "MSAL Exception Generated while getting users: $e")
        }
    }

    /**
     * On success the new account's id token goes to ApiService.upgradeMembership with afterLogin,
     * and completion(true) follows whatever that call reports. If sign-up fails or the account has
     * no id token, completion is not called.
     */
    fun signup(activity: Activity, afterLogin: Boolean = false, completion: ((success: Boolean) -> Unit)) {
        try {
            Utils.clientApp?.acquireToken(AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                    .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_FASIGNUPCUSTOMOTPPFF_STRUIVER"))
                    .withScopes(scopes!!.asList())
                    .withPrompt(Prompt.LOGIN)
                    .withCallback(getAuthSilentCallback(activity) {
                        if (it) {
                            account?.idToken?.let { idToken ->
                                ApiService.upgradeMembership(activity, idToken, true, afterLogin) { success, error ->
                                    completion(true)
                                }
                            }
                        }
                    })
                    .withAuthorizationQueryStringParameters((listOf(Pair("FAAppToken", "FAPM")))).build())

        } catch (e: Exception) {
            Log.d(TAG, "MSAL Exception Generated while signup users: $e")
            Analytics.sendAnalytics(mContext, "login_error", "Error", e.localizedMessage)
            // Failures thrown while starting sign-up are logged, sent as login_error and reported
            // as false.
            completion(false)
        }
    }

    /**
     * Empties the SharedPreferences file by that name synchronously with commit. The in-memory
     * account and Utils.authResult are not touched here; clearAuthData resets those.
     */
    fun clearLoginCache(context: Context){
        context.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
    }

    fun userLoggedIn(): Boolean{
         // Both checks together pass only for a non-empty id token; a null account gives false.
         return account?.idToken != null && !account?.idToken.isNullOrEmpty()
    }

    /**
     * Clears only in-memory state, while the MSAL cache and the fan code stay as they are.
     */
    fun clearAuthData(){
        Utils.authResult = null
        account = null
    }

    /**
     * Removes the account from MSAL and, only on success, clears the token result, account, fan
     * code and Emarsys contact. With no account it reports false without contacting MSAL.
     */
    fun logout(callback: LogoutCallback) {
        try {
            if (account != null) {
                Utils.clientApp?.removeAccount(account, object : IMultipleAccountPublicClientApplication.RemoveAccountCallback {
                    override fun onRemoved() {
                        Utils.authResult = null
                        account = null
                        Utils.FAV_TEAMS_FANCODE = 0L
                        Emarsys.clearContact()
                        callback.LogoutFinished(true)
                    }

                    override fun onError(e: MsalException) {
                        // On failure the local state stays as it was, so userLoggedIn still
                        // returns true if an id token was set.
                        com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "logout_error", "Error", e.localizedMessage)
                        callback.LogoutFinished(false)
                    }
                })
            }else{
                callback.LogoutFinished(false)
            }
        } catch (e: Exception) {
            Log.d(TAG, "MSAL Exception Generated while logging out users: $e")
            com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "logout_error", "Error", e.localizedMessage)
            callback.LogoutFinished(false)
        }
    }

    /**
     * Makes an authenticated GET request to the API
     */
    fun callAPI(context: Context) {
        Log.d(TAG, "Starting volley request to API")
        // The application context is used so that the cached queue does not hold on to the calling
        // Activity.
        val queue = apiQueue ?: Volley.newRequestQueue(context.applicationContext).also { apiQueue = it }
        val parameters = JSONObject()

        try {
            parameters.put("key", "value")
        } catch (e: Exception) {
            Log.d(TAG, "Failed to put parameters: $e")
        }

        // Sends a GET with the JSON parameters as its body. The response's name field is shown in
        // a toast, and a missing field is logged instead.
        val request = object : JsonObjectRequest(Request.Method.GET, API_URL, parameters,
                Response.Listener { response ->
                    Log.d(TAG, "Response: $response")
                    try {
                        Toast.makeText(context, "Response: " + response.get("name"), Toast.LENGTH_SHORT)
                                .show()
                    } catch (e: JSONException) {
                        Log.d(TAG, "JSONEXception Error: $e")
                    }
                },
                Response.ErrorListener { error -> Log.d(TAG, "Error: $error") }
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // The header is built each time the request is sent; with no token result, the
                // value becomes the text Bearer null.
                headers["Authorization"] = "Bearer " + Utils.authResult?.accessToken
                return headers
            }
        }
        queue.add(request)
    }

    /**
     * Refreshes the token if a result exists, otherwise tries a silent login
     */
    fun updateTokenUI(activity: Activity) {
        // A stored result leads to a silent refresh followed by an API call. Without one, a silent
        // login is tried and account is cleared if it fails, so neither branch starts the
        // interactive sign-in.
        if(Utils.authResult != null) {
            hasRefreshToken(activity)
        }
        else{
            login(activity, true){ success ->
                if(!success){
                    account = null
                }
            }
        }
    }

    /**
     * Silently refreshes the token and calls the API on success
     */
    private fun hasRefreshToken(activity: Activity) {
        try{
            // With no account nothing happens and nothing is logged.
            if (account != null) {
                Utils.clientApp?.acquireTokenSilentAsync(AcquireTokenSilentParameters.Builder()
                        .fromAuthority(String.format(AUTHORITY, TENANT, "B2C_1A_SIGNUP_SIGNINACTDYN"))
                        .forAccount(account)
                        .withScopes(scopes!!.asList())
                        .withCallback(getAuthSilentCallback(activity) {
                            if(it) {
                                // The activity's baseContext is passed in; callAPI keeps only its
                                // application context for the queue, and the toast uses the
                                // context as given.
                                callAPI(activity.baseContext)
                            }
                        })
                        .build())

            }
        }catch (e: MsalClientException){
            Log.d(TAG, "MSAL Exception Generated while refresh token users: $e")

        }catch (e: Exception){
            Log.d(TAG, "Error while refresh token: $e")
        }
    }

    /**
     * Callback used for interactive request.
     * If succeeds we will update current user
     */
    private fun getAuthInteractiveCallback(activity: Activity, completion: ((success: Boolean) -> Unit)): AuthenticationCallback {
        return object : AuthenticationCallback {

            override fun onSuccess(authenticationResult: IAuthenticationResult?) {
                /* Successfully got a token */
                Log.d(TAG, "Successfully authenticated")

                /* Update account */
                Utils.authResult = authenticationResult
                account = authenticationResult?.account

                // A missing account yields an empty id token, which is still sent to getFanCode.
                val idToken = authenticationResult?.account?.idToken ?: ""
                ApiService.getFanCode(idToken){ request ->

                    if (request == null) {
                        // A null reply is reported as get_ks_failed, but the login still completes
                        // as a success with fan code 0.
                        com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "get_ks_failed", "Error", "")
                    }
                    Utils.FAV_TEAMS_FANCODE = request?.fanCode ?: 0L
                    // The Emarsys contact is set to the fan code as text, so a failed lookup sets
                    // the contact to 0.
                    Emarsys.setContact(Utils.FAV_TEAMS_FANCODE.toString())
                    completion(true)
                }
            }

            /**
             * Routing uses substrings of the error message, and the first match wins. message!!
             * throws if the message is null. Each redirect starts a new interactive request and
             * returns without calling completion here, but for the password reset: it reports the
             * sign-in as failed, since its flow drops the account once done.
             */
            override fun onError(exception: MsalException) {
                /* Failed to acquireToken */

                if(exception.message!!.contains("AADB2C90118")) {
                    forgotPassword(activity)
                    completion(false)
                    return
                }else if(exception.message!!.contains("AADB2CForgotEmail")) {
                    forgotEmail(activity, completion)
                    return
                }else if(exception.message!!.contains("AADB2CAccountRecovery")){
                    forgotFanCode(activity, completion)
                    return
                }
                else if(exception.message!!.contains("AADB2CSignUp")) {
                    // Marks that sign-up came from a sign-in error, and afterLogin true is passed
                    // on to upgradeMembership.
                    signupFromSignin = true
                    signup(activity, true, completion)
                    return
                }

                Log.d(TAG, "Authentication failed: $exception")
                // Only unmatched errors get here: they are logged, reported as a login_error with
                // the message, and end with false.
                com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "login_error", "Error", "Could not acquire token: ${exception.localizedMessage}")
                completion(false)

                if (exception is MsalClientException) {
                    /* Exception inside MSAL, more info inside MsalError.java */
                } else if (exception is MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue */
                }
            }
            /**
             * Leaving the interactive page without finishing ends the flow as false.
             */
            override fun onCancel() {
                /* User canceled the authentication */

                Log.d(TAG, "User cancelled login.")
                completion(false)
            }
        }
    }

    /**
     * Callback used by silent token requests and the recovery and sign-up flows.
     */
    private fun getAuthSilentCallback(activity: Activity, completion: ((success: Boolean) -> Unit)): AuthenticationCallback {
        return object : AuthenticationCallback {

            /**
             * Same steps as the interactive success path: the result and account are stored, the
             * fan code is looked up, and then completion(true) is called.
             */
            override fun onSuccess(authenticationResult: IAuthenticationResult?) {
                /* Successfully got a token */
                Log.d(TAG, "Successfully authenticated")

                /* Update account */
                Utils.authResult = authenticationResult
                account = authenticationResult?.account

                val idToken = authenticationResult?.account?.idToken ?: ""
                ApiService.getFanCode(idToken){ request ->

                    if (request == null) {
                        com.solvotia.player.analytics.Analytics.sendAnalytics(mContext, "get_ks_failed", "Error", "")
                    }
                    Utils.FAV_TEAMS_FANCODE = request?.fanCode ?: 0L
                    Emarsys.setContact(Utils.FAV_TEAMS_FANCODE.toString())
                    completion(true)
                }
            }

            /**
             * Unlike the interactive callback, only two messages are routed. The first returns
             * with no completion at all, and the recovery message starts forgotFanCode with the
             * same completion, which that flow calls only on success. Any other error, including a
             * sign-up request, ends with false, and a null message throws at the first check.
             */
            override fun onError(exception: MsalException) {
                // Failed to acquireToken

                if(exception.message!!.contains("AADB2C90118")) {
                    return
                }else if(exception.message!!.contains("AADB2CAccountRecovery")){
                    forgotFanCode(activity, completion)
                    return
                }

                Log.d(TAG, "Authentication failed: $exception")

                if (exception is MsalClientException) {
                    // Exception inside MSAL, more info inside MsalError.java
                } else if (exception is MsalServiceException) {
                    // Exception when communicating with the STS, likely config issue
                }
                completion(false)
            }
            override fun onCancel() {
                // User canceled the authentication

                Log.d(TAG, "User cancelled login.")
                // A cancel in any flow using this callback reports false, which the forgotFanCode
                // wrapper then ignores.
                completion(false)
            }
        }
    }
}
