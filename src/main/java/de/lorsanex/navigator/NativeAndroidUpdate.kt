/*
 * Carries a parsed minimum required app version, its numeric code and localized messages.
 */
package de.lorsanex.navigator

data class NativeAndroidUpdate(
    val minimumVersion: String,
    val minimumVersionCode: Long,
    val messages: Map<String, String>
)
