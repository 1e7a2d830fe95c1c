/*
 * Carries a parsed maintenance window of the status manifest: its half-open span from startsAt to
 * endsAt and its localized messages keyed by language code.
 */
package de.lorsanex.navigator

import java.time.Instant

data class NativeMaintenanceWindow(
    val startsAt: Instant,
    val endsAt: Instant,
    val messages: Map<String, String>
)
