/*
 * Looks up the places of a postcode in the municipalities of the bundled nrw-directory.json
 * asset. Each municipality that lists the postcode gives one place with its district and
 * coordinates; the asset is read on the first look-up.
 */
package de.lorsanex.navigator

import android.content.Context

import org.json.JSONObject

class NativeLocations(private val context: Context) {
    private val municipalities by lazy {
        JSONObject(readAsset(context, "nrw-directory.json")).optJSONArray("municipalities").objects()
    }

    /**
     * The postcode is normalized by NativeCatalog.postcode, so anything but five digits gives an
     * empty list, as does a postcode no municipality lists.
     */
    fun places(postcode: String): List<NativePlace> {
        val code = NativeCatalog.postcode(postcode) ?: return emptyList()
        return municipalities.filter { code in it.optJSONArray("postcodes").values() }.map {
            NativePlace(code, it.getString("name"), it.optString("district"), it.getDouble("lat"), it.getDouble("lon"))
        }
    }
}
