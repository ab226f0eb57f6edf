// Stand-in for ConnectSDK's media capabilities (the SDK can't be had here): what a TV can be asked to do with media.
package com.connectsdk.service.capability

import com.connectsdk.core.MediaInfo
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession

interface MediaPlayer {
    fun playMedia(mediaInfo: MediaInfo, shouldLoop: Boolean, listener: LaunchListener)
    fun closeMedia(launchSession: LaunchSession?, listener: ResponseListener<Any?>?)

    class MediaLaunchObject(val launchSession: LaunchSession, val mediaControl: MediaControl?, val playlistControl: PlaylistControl?)

    interface LaunchListener {
        fun onSuccess(`object`: MediaLaunchObject)
        fun onError(error: ServiceCommandError)
    }
}

interface MediaControl {
    fun play(listener: ResponseListener<Any?>?)
    fun seek(position: Long, listener: ResponseListener<Any?>?)
}

interface PlaylistControl
