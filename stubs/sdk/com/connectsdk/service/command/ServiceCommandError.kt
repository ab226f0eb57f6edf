// Stand-in for ConnectSDK's command error (the SDK can't be had here).
package com.connectsdk.service.command

class ServiceCommandError(message: String?) : Error(message)
