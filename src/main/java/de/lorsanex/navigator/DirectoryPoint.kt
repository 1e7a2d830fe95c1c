/*
 * Holds a titled map coordinate. The companion's at() turns nullable latitude and longitude into a
 * point or null.
 */
package de.lorsanex.navigator

/**
 * The primary constructor does no range checking, so only points built through at() are known to
 * pass those checks.
 */
internal data class DirectoryPoint(
    val latitude: Double,
    val longitude: Double,
    val title: String = ""
) {
    companion object {
        // Returns null for missing, out-of-range or (0, 0) coordinates.
        fun at(lat: Double?, lon: Double?, title: String = ""): DirectoryPoint? =
            if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)) {
                DirectoryPoint(lat, lon, title)
            } else {
                null
            }
    }
}
