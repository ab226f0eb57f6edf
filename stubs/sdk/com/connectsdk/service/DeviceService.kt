// Stand-in for ConnectSDK's device services (the SDK can't be had here): the service types the app names.
package com.connectsdk.service

open class DeviceService {
    enum class PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }
}

class RokuService : DeviceService()

class DIALService : DeviceService() {
    companion object {
        // Ids of the apps registered for DIAL launch
        val registeredApps = LinkedHashSet<String>()

        @JvmStatic
        fun registerApp(appId: String) {
            registeredApps.add(appId)
        }
    }
}
