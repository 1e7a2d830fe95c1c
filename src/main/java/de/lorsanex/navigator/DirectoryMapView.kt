/*
 * Shows an interactive map of a center and up to 100 directory points inside a WebView, or a link
 * to the OpenStreetMap website when the device has no WebView provider. mapPage builds a
 * self-contained HTML page with the points embedded as JSON, and the composable loads it under a
 * fixed https origin. The WebViewClient serves the bundled Leaflet files from app assets under
 * that origin, lets only OpenStreetMap tile images through to the network, and answers everything
 * else with an empty body. Taps on point links come back through shouldOverrideUrlLoading as an
 * index into the same first 100 points. The zoom buttons call the page's global map object through
 * the shared webView state.
 */
package de.lorsanex.navigator

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import org.json.JSONArray

@Composable
internal fun DirectoryMapView(
    center: DirectoryPoint,
    points: List<DirectoryPoint>,
    radius: Int?,
    copy: DirectoryCopy,
    lang: String,
    onOpenUrl: (String) -> Unit,
    onPoint: ((DirectoryPoint) -> Unit)? = null
) {
    // Evaluated once per composition entry; a null provider package or a thrown exception both
    // count as no engine.
    val hasWebEngine = remember {
        runCatching { WebView.getCurrentWebViewPackage() }.getOrNull() != null
    }
    if (!hasWebEngine) {
        // Hosts without Android System WebView get a link to the external map instead.
        Text(copy.localize("mapNoEngine", lang), style = MaterialTheme.typography.bodyMedium)
        // The fallback link uses zoom 12 centred on the given point, the same zoom the in-app map
        // starts at.
        DirectoryButton(copy.localize("showMap", lang), onClick = {
            onOpenUrl(
                "https://www.openstreetmap.org/?mlat=${center.latitude}" +
                    "&mlon=${center.longitude}#map=12/${center.latitude}/${center.longitude}"
            )
        })
        return
    }

    // Holds the live WebView so the zoom buttons can reach it; it is null before the factory runs
    // and after release.
    var webView by remember { mutableStateOf<WebView?>(null) }
    val mapTitle = copy.localize("map", lang)
    // The factory runs only once, so the client reads the latest list and callback through this
    // state instead of capturing stale values. The list is cut to 100 so indices match the pins
    // that mapPage embeds.
    val activePoints by rememberUpdatedState(points.take(100) to onPoint)
    // Rebuilt only when the inputs change or the callback appears or disappears; a changed
    // callback alone keeps the same HTML.
    val page = remember(center, points, radius, onPoint != null) {
        mapPage(center, points, radius, selectable = onPoint != null)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .clip(RoundedCornerShape(15.dp))
                .semantics { contentDescription = mapTitle },
            factory = { context ->
                WebView(context).apply {
                    // Scripts are needed for Leaflet and the inline startup code; file, content
                    // and DOM storage access stay off.
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.domStorageEnabled = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.userAgentString = "LorsaNexAndroid/1.1 (+https://map.example/)"
                    // Keeps keyboard focus out of the map, matching keyboard:false in the page.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Same colour as the page body, so the area looks uniform before tiles load.
                    setBackgroundColor(0xffe4ede6.toInt())
                    webViewClient = object : WebViewClient() {
                        // Always returns true, so the WebView never navigates away from the
                        // generated page; a link only triggers the callback.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            val requestedUrl = request.url
                            // A link to pin 3 has the path /lorsanex-android-map/point/3 and yields
                            // 3. A path ending in 007 parses to 7 but then fails the exact path
                            // check below.
                            val requestedPoint = requestedUrl.lastPathSegment?.toIntOrNull()
                            val (mappedPoints, selectPoint) = activePoints
                            if (
                                request.isForMainFrame &&
                                requestedUrl.scheme == "https" &&
                                requestedUrl.host == "map.example" &&
                                requestedPoint != null &&
                                requestedUrl.path == "/lorsanex-android-map/point/$requestedPoint"
                            ) {
                                // An index past the current list is ignored, and so is every link
                                // when no callback is set.
                                mappedPoints.getOrNull(requestedPoint)?.let { point ->
                                    selectPoint?.invoke(point)
                                }
                            }
                            return true
                        }

                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest
                        ): WebResourceResponse? {
                            // Only OpenStreetMap raster tiles leave the HTML document boundary.
                            val requestedUrl = request.url
                            // Tile paths like /12/2200/1343.png pass; a zoom of three digits or
                            // any other suffix does not. Returning null lets the WebView fetch the
                            // tile itself.
                            if (
                                requestedUrl.scheme == "https" &&
                                requestedUrl.host == "tile.openstreetmap.org" &&
                                requestedUrl.path?.matches(Regex("/[0-9]{1,2}/[0-9]+/[0-9]+\\.png")) == true
                            ) return null

                            // Only the two Leaflet file names survive; anything else under the
                            // prefix falls through to the empty response.
                            val assetPath = requestedUrl.path?.removePrefix("/lorsanex-android-map/")
                            return if (
                                requestedUrl.scheme == "https" &&
                                requestedUrl.host == "map.example" &&
                                requestedUrl.path?.startsWith("/lorsanex-android-map/") == true &&
                                assetPath in setOf("leaflet.js", "leaflet.css")
                            ) {
                                val mediaType = if (assetPath == "leaflet.js") {
                                    "text/javascript"
                                } else {
                                    "text/css"
                                }
                                WebResourceResponse(
                                    mediaType,
                                    "UTF-8",
                                    context.assets.open("lorsanex-map/$assetPath")
                                )
                            } else {
                                // An empty response stands in for every other request, so nothing
                                // else is fetched from the network.
                                WebResourceResponse(
                                    "text/plain",
                                    "UTF-8",
                                    ByteArrayInputStream(byteArrayOf())
                                )
                            }
                        }
                    }
                    webView = this
                }
            },
            update = { view ->
                if (view.tag != page) {
                    // The tag remembers the loaded HTML, so recompositions with an equal page
                    // string do not reload the map.
                    view.tag = page
                    // The https base URL makes the page's relative Leaflet paths resolve to the
                    // origin that shouldInterceptRequest serves. It is also what 'self' means in
                    // the page's Content-Security-Policy.
                    view.loadDataWithBaseURL(mapOrigin, page, "text/html", "UTF-8", mapOrigin)
                }
            },
            onRelease = { view ->
                if (webView == view) webView = null
                view.stopLoading()
                view.destroy()
            }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The JavaScript guard covers the time before startMap has found a non-zero size and
            // created window.lorsaNexMap.
            DirectoryButton(
                copy.localize("zoomOut", lang),
                onClick = {
                    webView?.evaluateJavascript(
                        "if(window.lorsaNexMap)window.lorsaNexMap.zoomOut()",
                        null
                    )
                },
                modifier = Modifier.weight(1f)
            )
            DirectoryButton(
                copy.localize("zoomIn", lang),
                onClick = {
                    webView?.evaluateJavascript(
                        "if(window.lorsaNexMap)window.lorsaNexMap.zoomIn()",
                        null
                    )
                },
                modifier = Modifier.weight(1f)
            )
        }
        Text(copy.localize("mapNote", lang), style = MaterialTheme.typography.bodySmall)
        DirectoryButton("© OpenStreetMap contributors", onClick = { onOpenUrl(attributionUrl) })
    }
}

private const val attributionUrl = "https://www.openstreetmap.org/copyright"
/**
 * Base and history URL for the generated page; it must match the host checked in both client
 * callbacks.
 */
private const val mapOrigin = "https://map.example/"
/**
 * Prefix for the bundled Leaflet files and the pin links that the client recognises.
 */
private const val mapPath = "/lorsanex-android-map/"
/**
 * Used in both the CSP img-src and the tile URL template, so tiles from any other host are refused
 * by the page as well.
 */
private const val tileHost = "tile.openstreetmap.org"

private fun mapPage(
    center: DirectoryPoint,
    points: List<DirectoryPoint>,
    radius: Int?,
    selectable: Boolean
): String {
    // Point titles and coordinates are turned into JSON here, not pasted as raw HTML. Inside the
    // page they are only ever set through textContent.
    val centerJson = JSONArray().put(center.latitude).put(center.longitude)
    val pointsJson = JSONArray()
    points.take(100).forEach { point ->
        pointsJson.put(
            JSONArray().put(point.latitude).put(point.longitude).put(point.title)
        )
    }
    // JSONArray does not escape the HTML-sensitive "<" in point titles by itself.
    val pointsScript = pointsJson.toString().replace("<", "\\u003c")
    // A null radius becomes 0, which JavaScript treats as false: no circle is drawn, and the view
    // fits the pins instead.
    val circleRadius = radius ?: 0
    // Pins become links only when a selection callback exists; otherwise their popups are plain
    // text.
    val selectionTag = if (selectable) "a" else "span"

    // The start zoom is 12 with a radius or pins, else 7. A radius of 5 draws a circle of 5000
    // metres, and fitBounds then zooms to it with 16 px padding and at most zoom 15. startMap
    // waits on resize events until the container has a real size and then removes its listener.
    return """
        <!doctype html><html lang="de"><head>
        <meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <meta name="referrer" content="strict-origin-when-cross-origin">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'self' 'unsafe-inline'; img-src https://$tileHost data:; style-src 'self' 'unsafe-inline'; base-uri 'none'; form-action 'none'">
        <link rel="stylesheet" href="${mapPath}leaflet.css">
        <style>
        html,body{margin:0;background:#e4ede6}
        #map{position:fixed;top:0;right:0;bottom:0;left:0}
        </style>
        <script src="${mapPath}leaflet.js"></script></head>
        <body><div id="map"></div>
        <script id="pins" type="application/json">$pointsScript</script>
        <script>
        const container = document.getElementById('map');
        function startMap() {
            // WebView can run this script before Android gives the view its final height.
            if (!container.clientWidth || !container.clientHeight) return;
            window.removeEventListener('resize', startMap);
            const position = $centerJson;
            const radius = $circleRadius;
            const pins = JSON.parse(document.getElementById('pins').textContent);
            const map = window.lorsaNexMap = L.map(container, {keyboard:false,scrollWheelZoom:false,zoomControl:false})
                .setView(position, radius ? 12 : (pins.length ? 12 : 7));
            if (radius) {
                const area = L.circle(position,{radius:radius*1000,color:'#236858',fillOpacity:.13,weight:2,interactive:false}).addTo(map);
                map.fitBounds(area.getBounds(),{padding:[16,16],maxZoom:15});
            } else if (pins.length) {
                map.fitBounds([position,...pins.map(pin => pin.slice(0,2))],{padding:[16,16],maxZoom:15});
            }
            L.tileLayer('https://$tileHost/{z}/{x}/{y}.png',
                {maxZoom:19,keepBuffer:1,referrerPolicy:'strict-origin-when-cross-origin',
                 attribution:'&copy; OpenStreetMap contributors'}).addTo(map);
            L.circleMarker(position,{radius:6,color:'#236858',fillOpacity:1}).addTo(map);
            for (const [index,[lat,lon,title]] of pins.entries()) {
                const text = document.createElement('$selectionTag');
                text.textContent = title;
                if ($selectable) text.href = '${mapPath}point/' + index;
                L.circleMarker([lat,lon],{radius:7,color:'#fff',fillColor:'#236858',fillOpacity:1,weight:2})
                    .addTo(map).bindPopup(text);
            }
        }
        window.addEventListener('resize', startMap);
        startMap();
        </script></body></html>
    """.trimIndent()
}
