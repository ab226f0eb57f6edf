/*
 * Lists the feed kinds that a Feed can carry in its feedType field.
 */
package com.solvotia.player

enum class FeedType {
    highlight,

    fixtures,

    anywhere,

    team_feed,

    boxset_feed,

    fav_team,

    sign_module
}
