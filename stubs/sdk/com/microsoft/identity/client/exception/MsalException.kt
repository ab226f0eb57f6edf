// Stand-in for MSAL's exceptions (MSAL's B2C sign-in service can't be reached here): the message carries the error code.
package com.microsoft.identity.client.exception

open class MsalException(val errorCode: String, message: String) : Exception(message)

class MsalClientException(errorCode: String, message: String) : MsalException(errorCode, message)

class MsalServiceException(errorCode: String, message: String) : MsalException(errorCode, message)
