/*
 * Gson fills these nullable fields from the capitalized JSON keys named in the annotations; a key
 * missing from the reply leaves its field null.
 */
package com.solvotia.player.model

import com.google.gson.annotations.SerializedName

data class DeleteAccountResponse(
    @SerializedName("Status")
    val status: Int?,
    @SerializedName("Message")
    val message: String?,
    @SerializedName("Timestamp")
    val Timestamp: String?,
    @SerializedName("SignInName")
    val SignInName: String?
)
