/*
 * Gson-mapped publication metadata in which every field is nullable, so callers must handle absent
 * keys; timestamps stay raw strings and are never parsed here.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PublicationData(

    @SerializedName("createdAt")
    val createdAt: String?,

    @SerializedName("updatedAt")
    val updatedAt: String?,

    @SerializedName("released")
    val released: Boolean?,

    @SerializedName("releaseFrom")
    val releaseFrom: String?,

    @SerializedName("releaseTo")
    val releaseTo: String?

) : Serializable
