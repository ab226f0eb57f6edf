/*
 * Holds a team's id, name and logo, mapped from JSON keys by Gson and Serializable.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Team(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String,
    @SerializedName("logo") val logo: String,
) : Serializable
