// Stand-in for MSAL's client interfaces and results (MSAL's B2C sign-in service can't be reached here): the members the
// app calls and reads.
package com.microsoft.identity.client

import com.microsoft.identity.client.exception.MsalException
import java.util.Date

interface IPublicClientApplication {

    fun acquireToken(parameters: AcquireTokenParameters)

    interface IMultipleAccountApplicationCreatedListener {
        fun onCreated(application: IMultipleAccountPublicClientApplication)
        fun onError(exception: MsalException?)
    }

    interface LoadAccountsCallback {
        fun onTaskCompleted(result: MutableList<IAccount>?)
        fun onError(exception: MsalException?)
    }
}

interface IMultipleAccountPublicClientApplication : IPublicClientApplication {

    fun getAccounts(callback: IPublicClientApplication.LoadAccountsCallback)

    fun acquireTokenSilentAsync(parameters: AcquireTokenSilentParameters)

    fun removeAccount(account: IAccount?, callback: RemoveAccountCallback)

    interface RemoveAccountCallback {
        fun onRemoved()
        fun onError(exception: MsalException)
    }
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult?)
    fun onError(exception: MsalException)
    fun onCancel()
}

/**
 * IAccount here has only id and idToken; MSAL's also gives username, authority, tenant id and
 * claims.
 */
interface IAccount {
    // "<sub>-<policy in lower case>"
    val id: String
    val idToken: String?
}

interface IAuthenticationResult {
    val account: IAccount
    val accessToken: String
    val expiresOn: Date
}

enum class Prompt {
    LOGIN
}
