/*
 * Gson-mapped content section holding an id, an optional name, ItemData items, PagingData and a
 * url; metaData is typed Any?, so Gson leaves it as generic maps, lists or primitives.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class Section(

    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    var name: String?,

    @SerializedName("metaData")
    val metaData: Any? = null,

    @SerializedName("itemData")
    var itemData: ArrayList<ItemData>?,

    @SerializedName("pagingData")
    var pagingData: PagingData?,

    @SerializedName("url")
    var url: String? = null

) : Serializable
