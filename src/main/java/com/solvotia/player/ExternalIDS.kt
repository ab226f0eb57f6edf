package com.solvotia.player

import java.io.Serializable

/**
 * The app reads none of its keys; it only has to travel inside a Serializable FixtureElement.
 */
class ExternalIDS : Serializable
