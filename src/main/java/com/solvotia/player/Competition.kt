/*
 * Gson-mapped, Serializable competition record with a numeric id and a name.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Competition(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String
) : Serializable
