/*
 * The four states that NativeAppStatusPolicy.gate decides and NativeAppStatus shows: the app
 * alone, the app under a banner announcing maintenance, the maintenance screen, and the
 * update-required screen.
 */
package de.lorsanex.navigator

enum class NativeStatusGate { AVAILABLE, SCHEDULED, MAINTENANCE, UPDATE_REQUIRED }
