/*
 * Gson-mapped paging details of a list response, as total and returned item counts, page count,
 * size and index, each a Long.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PagingData (
    @SerializedName("totalCount") val totalCount: Long,
    @SerializedName("itemCount") val itemCount: Long,
    @SerializedName("pageCount") val pageCount: Long,
    @SerializedName("pageSize") val pageSize: Long,
    @SerializedName("pageIndex") val pageIndex: Long
) : Serializable
