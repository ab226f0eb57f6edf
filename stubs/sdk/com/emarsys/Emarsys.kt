// Stand-in for the Emarsys SDK (a marketing push service that can't be reached here): keeps the contact and the push
// token in memory.
package com.emarsys

object Emarsys {

    var contactFieldValue: String? = null
        private set

    val push = Push()

    fun setContact(contactFieldValue: String) {
        this.contactFieldValue = contactFieldValue
    }

    fun clearContact() {
        contactFieldValue = null
    }

    class Push {
        var pushToken: String? = null
            private set

        fun setPushToken(pushToken: String) {
            this.pushToken = pushToken
        }
    }
}
