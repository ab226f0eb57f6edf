/*
 * Top-level Gson-mapped configuration holding a version number, app settings (read for the league
 * tabs) and player settings.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Config(
    @SerializedName("version") val version: Long,
    @SerializedName("appSettings") val appSettings: AppSettings,
    @SerializedName("playerSettings") val playerSettings: PlayerSettings
) : Serializable
