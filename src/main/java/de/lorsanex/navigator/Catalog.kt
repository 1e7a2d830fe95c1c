/*
 * Helpers for catalog code: reading optional JSON strings and deciding whether a node's directory
 * action should come first.
 */
package de.lorsanex.navigator

import org.json.JSONObject

/**
 * Absent keys, JSON null and blank strings all give null.
 */
internal fun JSONObject.stringOrNull(key: String) = if (!has(key) || isNull(key)) null
else optString(key).takeIf { it.isNotBlank() }

internal fun GuidedNode.prefersDirectoryPrimary(
    office: GuidedOffice?,
    usesLocalAction: Boolean
) = if (usesLocalAction) localActionUrl?.startsWith("tel:") == true
else actionUrl == office?.finderUrl || actionUrl == "tel:115" || scope == "local"
