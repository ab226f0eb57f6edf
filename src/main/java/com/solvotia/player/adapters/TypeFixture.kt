/*
 * Enum with the three constants FIXTURE, EVENT and UNKNOWN.
 */
package com.solvotia.player.adapters

enum class TypeFixture {
    FIXTURE,
    EVENT,
    UNKNOWN
}
