/*
 * Suspends until NativeLocations.places returns the places that match priorCode.
 */
package de.lorsanex.navigator

internal suspend fun LorsaNexAndroidRemembered(locations: NativeLocations, priorCode: String): List<NativePlace> =
    locations.places(priorCode)
