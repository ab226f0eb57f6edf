/*
 * Gson-mapped player settings holding the list of flashvars entries.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PlayerSettings(
    @SerializedName("flashvars") val flashvars: List<Flashvar>
) : Serializable
