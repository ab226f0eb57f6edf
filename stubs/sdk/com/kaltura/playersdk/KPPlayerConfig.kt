// Stand-in for the Kaltura player SDK's configuration (the SDK can't be had here): keeps what the app configures.
package com.kaltura.playersdk

class KPPlayerConfig(val serverURL: String, val uiConfId: String, val partnerId: String) {

    var entryId = ""
        private set

    var ks: String? = null
        private set

    var isAutoPlay = false

    // Flashvars in the order they were added
    val flashvars = LinkedHashMap<String, String>()

    fun setEntryId(entryId: String) {
        this.entryId = entryId
    }

    fun setKS(ks: String) {
        this.ks = ks
    }

    fun addConfig(key: String, value: String) {
        flashvars[key] = value
    }
}
