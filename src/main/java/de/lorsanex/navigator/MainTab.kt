/*
 * Lists the three top-level tabs: Home, Cases and Family.
 */
package de.lorsanex.navigator

enum class MainTab { Home, Cases, Family }
