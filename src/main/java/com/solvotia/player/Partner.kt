/*
 * Gson-mapped partner entry holding an image reference and the URL opened on tap.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Partner (
    @SerializedName("partnerImage") val partnerImage: String,
    @SerializedName("partnerURL") val partnerURL: String
): Serializable
