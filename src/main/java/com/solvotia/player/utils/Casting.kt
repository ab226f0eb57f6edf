/*
 * Discovers cast devices through the Connect SDK, lets the user pick one from a dialog, handles
 * the TV's pairing prompts and sends an HLS stream to the chosen device. initCasting stores the
 * context, initConnectCast starts discovery, and initConnectPicker builds the picker and pairing
 * dialogs from an Activity; a picked device then connects, and deviceListener routes its callbacks
 * to registerSuccess, connectFailed or connectEnded. setMedia and registerSuccess can arrive in
 * either order: a device that becomes ready before a media URL exists is parked in mWaitingDevice,
 * and setMedia starts playback on it later. All state lives in this object's fields, and
 * connection changes go to a single ConnectionListener.
 */
package com.solvotia.player.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.device.DevicePicker
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.DIALService
import com.connectsdk.service.DeviceService
import com.connectsdk.service.RokuService
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.PlaylistControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.solvotia.player.FixtureElement
import com.solvotia.player.ItemData
import com.solvotia.player.R
import com.solvotia.player.analytics.Analytics

object Casting {

    /**
     * Used only as the context for analytics events; it stays null until initCasting runs.
     */
    internal var mContext: Context? = null

    /**
     * The device chosen in the picker. It is set from the moment of the pick, before connecting or
     * pairing finishes, so isCastConnected reports true during that time as well.
     */
    private var mTV: ConnectableDevice? = null
    private var mediaPlayer: MediaPlayer? = null
    internal var mMediaControl: MediaControl? = null
    internal var mPlaylistControl: PlaylistControl? = null
    private val mLaunchSession: LaunchSession? = null
    /**
     * Set on each registerSuccess call and returned by getConnectedDevice; the disconnect paths
     * reset mTV but not this field.
     */
    private var lastDevice: ConnectableDevice? = null
    val TAG = javaClass.simpleName
    private var dp: DevicePicker? = null
    private var dialog: AlertDialog? = null
    private var pairingAlertDialog: AlertDialog? = null
    private var pairingCodeDialog: AlertDialog? = null
    private var discoveryListener: DiscoveryManagerListener? = null
    /**
     * A device that is ready but has no media URL yet; setMedia hands it back to registerSuccess.
     */
    private var mWaitingDevice: ConnectableDevice? = null
    private var connectionListener: ConnectionListener? = null
    /**
     * Its runtime type decides the cast title and description, and whether the stream is treated
     * as live.
     */
    private var videoItem: Any? = null // FixtureElement or ItemData
    private var mediaURL: String? = null // url

    fun initCasting(context: Context) {
        DIALService.registerApp("DIAL_APP_ID")
        mContext = context
    }

    /**
     * If a device was parked while waiting for media, playback starts here. An empty URL makes
     * registerSuccess park the device again.
     */
    fun setMedia(item: Any?, mMediaURL: String) {
        this.videoItem = item
        this.mediaURL = mMediaURL

        mWaitingDevice?.let {
            registerSuccess(it)
        }
    }

    fun initConnectCast(context: Context) {
        // Uses the application context, so the discovery manager does not hold on to an Activity.
        DiscoveryManager.init(context.applicationContext)
        DiscoveryManager.getInstance().registerDeviceService(RokuService::class.java, SSDPDiscoveryProvider::class.java)
        // With pairing switched on, services that need pairing call onPairingRequired, which shows
        // one of the pairing dialogs.
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON)

        // Every callback is empty; the discovered devices are read on demand from
        // compatibleDevices, by getCastDevices and by the picker.
        discoveryListener = object : DiscoveryManagerListener {

            override fun onDeviceAdded(manager: DiscoveryManager, device: ConnectableDevice) {}

            override fun onDeviceUpdated(manager: DiscoveryManager, device: ConnectableDevice) {}

            override fun onDeviceRemoved(manager: DiscoveryManager, device: ConnectableDevice) {}

            override fun onDiscoveryFailed(manager: DiscoveryManager, error: ServiceCommandError) {}
        }

        DiscoveryManager.getInstance().addListener(discoveryListener)
        DiscoveryManager.getInstance().start()

    }

    fun initConnectPicker(activity: Activity) {
        // Rebuilds the picker and pairing dialogs for this activity. If a device is already
        // selected, the listener is told true so a new screen shows the session; the listener has
        // to be added before this call to receive it.
        setupPicker(activity)
        if (isCastConnected()) {
            connectionListener?.connectionChanged(true)
        }
    }

    fun isCastConnected(): Boolean {
        return mTV != null
    }

    fun addConnectionListener(listener: ConnectionListener) {
        this.connectionListener = listener
    }

    fun removeConnectionListener() {
        connectionListener = null
    }

    fun getConnectedDevice(): ConnectableDevice? {
        return lastDevice
    }

    /**
     * Attached to mTV when a device is picked, and removed again by connectFailed, connectEnded
     * and disconnectCastDevice.
     */
    private val deviceListener = object : ConnectableDeviceListener {
        // When the TV connects
        override fun onDeviceReady(device: ConnectableDevice) {
            Log.d("2ndScreenAPP", "onPairingSuccess")
            // The dialogs come from setupPicker, so initConnectPicker must have run first. Both
            // are dismissed because either pairing flow may still be on screen.
            if (pairingAlertDialog!!.isShowing) {
                pairingAlertDialog!!.dismiss()
            }
            if (pairingCodeDialog!!.isShowing) {
                pairingCodeDialog!!.dismiss()
            }
            registerSuccess(device)
        }

        // When the TV disconnects
        override fun onDeviceDisconnected(device: ConnectableDevice) {
            Log.d("2ndScreenAPP", "Device Disconnected")
            connectEnded(device)
            connectionListener?.connectionChanged(false)
        }

        // If the connection fails
        override fun onConnectionFailed(device: ConnectableDevice, error: ServiceCommandError) {
            Log.d("2ndScreenAPP", "onConnectFailed")
            connectFailed(device)
            connectionListener?.connectionChanged(false)
        }

        override fun onPairingRequired(device: ConnectableDevice, service: DeviceService, pairingType: DeviceService.PairingType) {
            Log.d("2ndScreenAPP", "Connected to " + device.ipAddress)

            // Pairing types other than these two show no dialog, and the connection waits on the
            // TV.
            when (pairingType) {
                DeviceService.PairingType.FIRST_SCREEN -> {
                    Log.d("2ndScreenAPP", "First Screen")
                    pairingAlertDialog!!.show()
                }
                DeviceService.PairingType.PIN_CODE, DeviceService.PairingType.MIXED -> {
                    Log.d("2ndScreenAPP", "Pin Code")
                    pairingCodeDialog!!.show()
                }
                else -> {
                }
            }// For first screen pairing, the TV asks the user to confirm the connection
            // For pin code pairing, the TV shows a code which the user then inputs
        }

        override fun onCapabilityUpdated(device: ConnectableDevice, added: MutableList<String>, removed: MutableList<String>) {
        }
    }

    // If the connection succeeds
    internal fun registerSuccess(device: ConnectableDevice) {
        // Resolves MediaPlayer through getCapability and falls back to the device's mediaPlayer
        // property. Playback starts only when a URL is set; otherwise the device is parked.
        Log.d("2ndScreenAPP", "successful register")

        device.let {
            lastDevice = it
            mediaPlayer = it.getCapability(MediaPlayer::class.java)
            if (mediaPlayer == null) {
                mediaPlayer = it.mediaPlayer
            }
            // For example, a device that becomes ready before setMedia has supplied a URL goes to
            // the else branch and waits in mWaitingDevice.
            if (!mediaURL.isNullOrEmpty()) {
                mWaitingDevice = null
                connectionListener?.connectionChanged(true)
                Log.d(TAG, "registerSuccess: " + mediaURL)

                val title: String?
                val description: String

                var isLive = false
                val mediaInfo: MediaInfo

                // A FixtureElement is cast as live, with the fixture name as title and the
                // competition name, or an empty string, as description. An ItemData uses its
                // metadata title and body. Any other value gets blank text.
                if (videoItem is FixtureElement) {
                    isLive = true
                    val fixture = videoItem as FixtureElement
                    title = fixture.name
                    description = fixture.competition?.name ?: ""
                } else if (videoItem is ItemData) {
                    val item = videoItem as ItemData
                    title = item.metaData.title ?: ""
                    description = item.metaData.body ?: ""
                } else {
                    title = ""
                    description = ""
                }

                // The !! cannot fail here because the URL was checked as non-empty above; the MIME
                // type marks the URL as an HLS playlist.
                mediaInfo = MediaInfo.Builder(mediaURL!!, "video/x-mpegurl")
                    .setTitle(title)
                    .setDescription(description)
                    .build()
                val bundle = Bundle()
                bundle.putString("device_name", it.getFriendlyName() ?: "NA")
                // The device type comes from modelName. Without it, the friendly name is searched,
                // e.g. "Living Room Roku" gives "Roku"; "Fire TV" is checked first, and "NA" is
                // used when neither matches.
                if (it.modelName == null) {
                    if (it.getFriendlyName()?.contains("Fire TV") == true) { //fire tv
                        bundle.putString("device_type", "Fire TV")
                    } else if (it.getFriendlyName()?.contains("Roku") == true) { //roku
                        bundle.putString("device_type", "Roku")
                    } else { //unknown
                        bundle.putString("device_type", "NA")
                    }
                } else {
                    bundle.putString("device_type", it.modelName ?: "NA")
                }

                // shouldLoop is false. On success, the controls are stored in internal fields so
                // other code can pause, seek or skip on the remote player.
                mediaPlayer?.playMedia(mediaInfo, false, object : MediaPlayer.LaunchListener {
                    override fun onSuccess(`object`: MediaPlayer.MediaLaunchObject) {
                        Analytics.sendAnalytics(mContext, "cast_success", bundle)
                        mMediaControl = `object`.mediaControl
                        mPlaylistControl = `object`.playlistControl
                        if (mMediaControl != null) {
                            mMediaControl?.play(object : ResponseListener<Any?> {
                                override fun onSuccess(`object`: Any?) {
                                    if (isLive) {
                                        // Handler() binds to the Looper of the thread running this
                                        // callback. For live items, the seek runs 2000 ms after
                                        // play succeeds.
                                        Handler().postDelayed({mMediaControl!!.seek(java.lang.Long.MAX_VALUE, null)}, 2000) //ffwd to live edge
                                    }
                                }

                                override fun onError(error: ServiceCommandError?) {

                                }
                            })
                        }
                    }

                    override fun onError(error: ServiceCommandError) {
                        // The error text is added to the same bundle, so the cast_error event also
                        // carries the device name and type.
                        bundle.putString("error_msg", error.localizedMessage ?: "NA")
                        Analytics.sendAnalytics(mContext, "cast_error", bundle)
                    }
                })

            } else {
                mWaitingDevice = it
            }

        }
    }

    // Reports the failed connection and drops the current device
    internal fun connectFailed(device: ConnectableDevice?) {

        // The analytics event is sent only when a device is given; the cleanup below runs either
        // way.
        device?.let {
            Log.d("2ndScreenAPP", "Failed to connect to " + it.getIpAddress())
            val bundle = Bundle()
            bundle.putString("device_name", it.getFriendlyName() ?: "NA")
            bundle.putString("device_type", it.modelName ?: "NA")
            Analytics.sendAnalytics(mContext, "cast_error", bundle)
        }

        // The listener is removed before disconnecting, so this device sends no further callbacks
        // into the object. A device parked for media goes too.
        mWaitingDevice = null
        if (mTV != null) {
            mTV!!.removeListener(deviceListener)
            mTV!!.disconnect()
            mTV = null
        }
    }

    // We've lost connection for some reason
    internal fun connectEnded(device: ConnectableDevice) {
        // The device is already gone at this point, so it is not disconnected here, only detached.
        // The null checks let this run even when no picker was built.
        Analytics.sendAnalytics(mContext, "cast_disconnect_success", Bundle())

        if (pairingAlertDialog != null && pairingAlertDialog!!.isShowing) {
            pairingAlertDialog!!.dismiss()
        }
        if (pairingCodeDialog != null && pairingCodeDialog!!.isShowing) {
            pairingCodeDialog!!.dismiss()
        }
        mWaitingDevice = null
        if (mTV != null) {
            mTV!!.removeListener(deviceListener)
            mTV = null
        }
    }

    // Returns the compatible devices found by discovery
    fun getCastDevices(): List<ConnectableDevice> {
        val devices = ArrayList<ConnectableDevice>()
        // The values are copied into a new list, so callers get a list of their own rather than a
        // view of the manager's map.
        val devicesList = DiscoveryManager.getInstance().compatibleDevices.values

        for (d in devicesList) {
            devices.add(d)
        }
        return devices
    }

    private fun setupPicker(activity: Activity?) {

        // The picker is replaced even when activity is null; in that case the dialogs from an
        // earlier call stay in place.
        dp = DevicePicker(activity)

        if (activity == null) return

        dialog = dp!!.getPickerDialog(activity.getString(R.string.cast_to)) { parent, _, position, _ ->
            mTV = parent.getItemAtPosition(position) as ConnectableDevice
            if (mTV != null) {
                mTV!!.addListener(deviceListener)
                mTV!!.setPairingType(null)
                mTV!!.connect()
                dp!!.pickDevice(mTV)
            }
        }

        // Pop up dialog that appears for first screen pairing
        pairingAlertDialog = AlertDialog.Builder(activity)
                .setTitle("Pairing with TV")
                .setMessage("Please confirm the connection on your TV")
                .setPositiveButton("Okay", null)
                .setNegativeButton("Cancel") { dialog, which ->
                    dp!!.cancelPicker()
                    // mTV is still set at this point, so showCastDevices goes to
                    // disconnectCastDevice and drops the half-paired device rather than showing
                    // the list.
                    showCastDevices()
                }
                .create()

        // Pop up dialog that appears for pin code pairing
        // Input field type is text for pin code
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT

        // Used to hide the keyboard when the pairing dialog is closed
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        pairingCodeDialog = AlertDialog.Builder(activity).setTitle("Enter Pairing Code on TV").setView(input)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    if (mTV != null) {
                        // trim with this predicate removes spaces and all control characters from
                        // both ends of the code before it is sent.
                        val value = input.text.toString().trim { it <= ' ' }
                        mTV!!.sendPairingKey(value)
                        imm.hideSoftInputFromWindow(input.windowToken, 0)
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, whichButton ->
                    dp!!.cancelPicker()
                    // As with the first-screen Cancel button, this tears down the pending
                    // connection through disconnectCastDevice.
                    showCastDevices()
                    imm.hideSoftInputFromWindow(input.windowToken, 0)
                }
                .create()
    }

    // Disconnect method
    // connect method is called from picker
    fun disconnectCastDevice() {
        // closeMedia and disconnect run only while the device is connected. Listener removal and
        // the reset of mTV and of a device parked for media always happen, so a device that is
        // still connecting is dropped as well.
        mWaitingDevice = null
        if (mTV != null) {
            if (mTV!!.isConnected) {
                if (mediaPlayer != null) {
                    mediaPlayer?.closeMedia(null, null)
                }
                mTV!!.disconnect()
                // The disconnect event is logged only when the device was actually connected.
                Analytics.sendAnalytics(mContext, "cast_disconnect_success", Bundle())
            }
            mTV!!.removeListener(deviceListener)
            mTV = null
            // The listener is told false even when the device never finished connecting.
            connectionListener?.connectionChanged(false)
        }
    }

    fun showCastDevices() {
        // Works as a toggle: with no device it shows the picker (nothing appears if no picker was
        // built), and with a device it disconnects.
        if (mTV == null) {
            dialog?.show()
        } else {
            disconnectCastDevice()
        }
    }

    /**
     * Receives true from registerSuccess when playback is sent, and from initConnectPicker when a
     * device is already selected. It receives false on disconnect, on a failed connection, or when
     * the device ends the connection.
     */
    interface ConnectionListener {
        fun connectionChanged(connected: Boolean)
    }
}
