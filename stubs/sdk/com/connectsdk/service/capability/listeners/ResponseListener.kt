// Stand-in for ConnectSDK's response listener (the SDK can't be had here).
package com.connectsdk.service.capability.listeners

import com.connectsdk.service.command.ServiceCommandError

interface ResponseListener<T> {
    fun onSuccess(`object`: T)
    fun onError(error: ServiceCommandError?)
}
