/*
 * Private enumeration of six stages, usable only inside this file.
 */
package de.lorsanex.navigator

private enum class Stage {
    Language,
    Location,
    Main,
    Emergency,
    Assistant,
    Directory
}
