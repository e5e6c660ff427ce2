/*
 * Builds a directions request whose waypoints parameter joins "optimize:true" and the given
 * waypoints with "|", sends it to the maps endpoint chosen in settings, and gives the callback the
 * reordered waypoint indexes. Each failure shown here goes through notifyListenerOfError, which
 * reports both to the base task's listeners and to the callback.
 */
package com.velmeren.Syncronization.Specific

import com.velmeren.Helpers.Settings
import com.velmeren.Webservice.Webservice
import com.velmeren.isskit.Helpers.Callback
import org.json.JSONObject

/**
 * Asks the Google Directions API for the best order of the waypoints between origin and
 * destination ("optimize:true"); the callback gets the waypoints' indexes in route order.
 */
class RouteOptimizationTask(
        origin: String, destination: String,
        private val callback: Callback<Array<Int>>,
        vararg waypoints: String
) : GoogleApiRequestTask(mapOf(
        "origin" to origin,
        "destination" to destination,
        "waypoints" to (listOf("optimize:true") + waypoints).joinToString("|")
)) {

    override fun getEndpointUrl(): String = Webservice.getInstance().getEndPoint(Settings.getString("MAPS_END_POINT_DOMAIN_KEY", Webservice.DEFAULT_MAPS_END_POINT_NAME)).displayEndPointUrl + "/maps/api/directions/json"

    override fun onReceivedValidJson(json: JSONObject?) {
        json ?: return notifyListenerOfError(Exception("Received invalid response"))

        val status = json.optString("status")
        if (status != "OK") {
            return notifyListenerOfError(Exception("Received error status code: $status"))
        }

        // Only the first route's waypoint_order is read. For waypoints A, B, C, an answer of [2,
        // 0, 1] means the route visits C, then A, then B.
        val order = json.optJSONArray("routes")?.optJSONObject(0)?.optJSONArray("waypoint_order")
                ?: return notifyListenerOfError(Exception("Empty routes response"))

        // The callback hears success before super.onReceivedValidJson runs the base class's own
        // handling.
        callback.onSuccess(Array(order.length()) { order.optInt(it) })

        super.onReceivedValidJson(json)
    }

    override fun notifyListenerOfError(error: Exception) {
        super.notifyListenerOfError(error)
        callback.onError(error)
    }
}
