/*
 * Gson-mapped filter option with a name, optional logo and two optional filter keys; favourite is
 * the only var, so it can be toggled after loading, and it is false when unset.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SingleFilter(

    @SerializedName("name")
    val name: String,

    @SerializedName("logo")
    val logo: String?,

    @SerializedName("key_filter")
    val key_filter: String?,

    @SerializedName("streamplay_filter")
    val streamplay_filter: String?,

    @SerializedName("favourite")
    var favourite: Boolean = false,

    @SerializedName("id")
    val id: Int

) : Serializable
