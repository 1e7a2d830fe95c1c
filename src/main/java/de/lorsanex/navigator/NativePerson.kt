/*
 * Holds one member of the household that the family page lists: a stable id ("own" for the user),
 * a role such as "partner" or "child", and an optional name.
 */
package de.lorsanex.navigator

data class NativePerson(val id: String, val role: String, val name: String)
