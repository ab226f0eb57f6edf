// Stand-in for ConnectSDK's discovery (the TVs on the network can't be had here): finds one stand-in TV and reports it
// to the listeners on the main looper.
package com.connectsdk.discovery

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.command.ServiceCommandError
import java.net.InetAddress

interface DiscoveryManagerListener {
    fun onDeviceAdded(manager: DiscoveryManager, device: ConnectableDevice)
    fun onDeviceUpdated(manager: DiscoveryManager, device: ConnectableDevice)
    fun onDeviceRemoved(manager: DiscoveryManager, device: ConnectableDevice)
    fun onDiscoveryFailed(manager: DiscoveryManager, error: ServiceCommandError)
}

class DiscoveryManager private constructor() {

    enum class PairingLevel {
        OFF, ON
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<DiscoveryManagerListener>()
    private val devices = LinkedHashMap<String, ConnectableDevice>()

    // Device service class -> discovery provider class, as registered
    val deviceServices = LinkedHashMap<Class<*>, Class<*>>()
    var pairingLevel = PairingLevel.OFF
        private set

    // Found devices by IP address
    val compatibleDevices: Map<String, ConnectableDevice>
        get() = devices

    fun registerDeviceService(deviceClass: Class<*>, discoveryClass: Class<*>) {
        deviceServices[deviceClass] = discoveryClass
    }

    fun setPairingLevel(pairingLevel: PairingLevel) {
        this.pairingLevel = pairingLevel
    }

    fun addListener(listener: DiscoveryManagerListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * Scans no network: on the next main-looper turn it adds one loopback TV, only if none was
     * found before. It never reports an update, a removal or a failure, unlike ConnectSDK, whose
     * discovery searches the network.
     */
    fun start() {
        mainHandler.post {
            if (devices.isEmpty()) {
                val device = ConnectableDevice("Living Room TV (stand-in)", InetAddress.getLoopbackAddress().hostAddress!!, null)
                devices[device.ipAddress] = device
                for (listener in ArrayList(listeners)) {
                    listener.onDeviceAdded(this, device)
                }
            }
        }
    }

    companion object {
        private var instance: DiscoveryManager? = null

        @JvmStatic
        fun init(context: Context) {
            if (instance == null) {
                instance = DiscoveryManager()
            }
        }

        @JvmStatic
        fun getInstance(): DiscoveryManager = instance ?: throw Error("Call DiscoveryManager.init(Context) first")
    }
}
