/*
 * Describes one app section read from JSON by Gson. It holds a title map, display text and type,
 * image name, nested sub-sections, categories, policy, contact and link strings, and optional
 * scores feeds.
 */
package com.solvotia.player

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only subSections and scoresFeed may be null and default to it. Gson sets fields by reflection,
 * so a missing JSON key can still leave a non-null field null.
 */
data class AppSection(
    @SerializedName("title")
    val title: Map<String, String>,
    @SerializedName("tipsText")
    val tipsText: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("imageName")
    val imageName: String,
    @SerializedName("subSections")
    val subSections: List<SubSection>? = null,
    @SerializedName("categories")
    val categories: List<Category>,
    @SerializedName("termsAndCondition")
    val termsAndCondition: String,
    @SerializedName("privacyPolicy")
    val privacyPolicy: String,
    @SerializedName("cookiePolicy")
    val cookiePolicy: String,
    @SerializedName("contactsEmail")
    val contactsEmail: String,
    @SerializedName("profileURL")
    val profileURL: String,
    @SerializedName("faq")
    val faq: String,
    @SerializedName("allFixturesURL")
    val allFixturesURL: String,
    @SerializedName("scoresFeed")
    val scoresFeed: List<ScoresFeed>? = null
): Serializable
