// Stand-in for the Kaltura player SDK's player states (the SDK can't be had here): the states PlayerActivity handles.
package com.kaltura.playersdk.events

enum class KPlayerState {
    /**
     * Only five states here; the Kaltura SDK's KPlayerState has more.
     */
    LOADED, READY, PLAYING, PAUSED, ENDED
}
