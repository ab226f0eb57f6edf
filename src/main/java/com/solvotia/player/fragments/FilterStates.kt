/*
 * Three filter modes: text, category or general filters.
 */
package com.solvotia.player.fragments

enum class FilterStates {
    TEXT,
    CATEGORY,
    FILTERS

}
