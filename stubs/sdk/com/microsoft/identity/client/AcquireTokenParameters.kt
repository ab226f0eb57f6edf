// Stand-in for MSAL's token request parameters (MSAL's B2C sign-in service can't be reached here): what the app's
// builders set.
package com.microsoft.identity.client

import android.app.Activity
import android.util.Pair

class AcquireTokenParameters private constructor(
    val activity: Activity?,
    val authority: String?,
    val scopes: List<String>,
    val prompt: Prompt?,
    val authorizationQueryStringParameters: List<Pair<String, String>>,
    val callback: AuthenticationCallback?
) {
    class Builder {
        private var activity: Activity? = null
        private var authority: String? = null
        private var scopes: List<String> = emptyList()
        private var prompt: Prompt? = null
        private var queryParameters: List<Pair<String, String>> = emptyList()
        private var callback: AuthenticationCallback? = null

        fun startAuthorizationFromActivity(activity: Activity) = apply { this.activity = activity }

        fun fromAuthority(authority: String) = apply { this.authority = authority }

        fun withScopes(scopes: List<String>) = apply { this.scopes = scopes }

        fun withPrompt(prompt: Prompt) = apply { this.prompt = prompt }

        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }

        fun withAuthorizationQueryStringParameters(parameters: List<Pair<String, String>>) = apply { queryParameters = parameters }

        fun build() = AcquireTokenParameters(activity, authority, scopes, prompt, queryParameters, callback)
    }
}

class AcquireTokenSilentParameters private constructor(
    val authority: String?,
    val account: IAccount?,
    val scopes: List<String>,
    val callback: AuthenticationCallback?
) {
    class Builder {
        private var authority: String? = null
        private var account: IAccount? = null
        private var scopes: List<String> = emptyList()
        private var callback: AuthenticationCallback? = null

        fun fromAuthority(authority: String) = apply { this.authority = authority }

        fun forAccount(account: IAccount?) = apply { this.account = account }

        fun withScopes(scopes: List<String>) = apply { this.scopes = scopes }

        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }

        fun build() = AcquireTokenSilentParameters(authority, account, scopes, callback)
    }
}
