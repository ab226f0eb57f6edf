// Stand-in for ConnectSDK's TV device (a device that can't be had here): connecting, playing and seeking succeed, and
// the device keeps what it was told to play so that the result can be read back.
package com.connectsdk.device

import android.os.Handler
import android.os.Looper
import com.connectsdk.core.MediaInfo
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.PlaylistControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession

interface ConnectableDeviceListener {
    fun onDeviceReady(device: ConnectableDevice)
    fun onDeviceDisconnected(device: ConnectableDevice)
    fun onPairingRequired(device: ConnectableDevice, service: DeviceService, pairingType: DeviceService.PairingType)
    fun onCapabilityUpdated(device: ConnectableDevice, added: MutableList<String>, removed: MutableList<String>)
    fun onConnectionFailed(device: ConnectableDevice, error: ServiceCommandError)
}

class ConnectableDevice(
    @JvmField val friendlyName: String,
    @JvmField val ipAddress: String,
    val modelName: String?
) : MediaPlayer, MediaControl, PlaylistControl {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<ConnectableDeviceListener>()

    var isConnected = false
        private set
    var pairingType: DeviceService.PairingType? = null
        private set
    var pairingKey: String? = null
        private set

    // What the device was last told to play, and where it was told to seek (ms)
    var media: MediaInfo? = null
        private set
    var isPlaying = false
        private set
    var seekPosition: Long? = null
        private set

    val mediaPlayer: MediaPlayer?
        get() = this

    fun getFriendlyName() = friendlyName

    fun getIpAddress() = ipAddress

    fun <T> getCapability(controllerClass: Class<T>): T? = if (controllerClass.isInstance(this)) controllerClass.cast(this) else null

    fun addListener(listener: ConnectableDeviceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ConnectableDeviceListener) {
        listeners.remove(listener)
    }

    fun setPairingType(pairingType: DeviceService.PairingType?) {
        this.pairingType = pairingType
    }

    /**
     * Only stored; nothing is sent to a device.
     */
    fun sendPairingKey(pairingKey: String) {
        this.pairingKey = pairingKey
    }

    /**
     * Always succeeds, with no pairing or failure callback, unlike ConnectSDK, which connects the
     * device's services over the network.
     */
    fun connect() {
        isConnected = true
        mainHandler.post {
            for (listener in ArrayList(listeners)) {
                listener.onDeviceReady(this)
            }
        }
    }

    fun disconnect() {
        isConnected = false
        isPlaying = false
    }

    /**
     * Records the media and reports success on the next main-looper turn, never onError;
     * shouldLoop is ignored and nothing reaches a device.
     */
    override fun playMedia(mediaInfo: MediaInfo, shouldLoop: Boolean, listener: MediaPlayer.LaunchListener) {
        media = mediaInfo
        seekPosition = null
        mainHandler.post { listener.onSuccess(MediaPlayer.MediaLaunchObject(LaunchSession(), this, this)) }
    }

    override fun closeMedia(launchSession: LaunchSession?, listener: ResponseListener<Any?>?) {
        isPlaying = false
        mainHandler.post { listener?.onSuccess(null) }
    }

    override fun play(listener: ResponseListener<Any?>?) {
        isPlaying = true
        mainHandler.post { listener?.onSuccess(null) }
    }

    override fun seek(position: Long, listener: ResponseListener<Any?>?) {
        seekPosition = position
        mainHandler.post { listener?.onSuccess(null) }
    }

    // The picker's list shows this
    override fun toString() = friendlyName
}
