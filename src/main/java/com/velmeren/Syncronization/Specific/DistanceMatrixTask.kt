/*
 * Asks a distance matrix API about one origin and one destination and reports the trip duration in
 * seconds and the distance in meters. The two places go out as the origins and destinations query
 * parameters through GoogleApiRequestTask. Only the first element of the first row is read. Every
 * failure path goes through notifyListenerOfError, which also passes the error on to the callback.
 */
package com.velmeren.Syncronization.Specific

import com.velmeren.Helpers.Settings
import com.velmeren.Webservice.Webservice
import com.velmeren.isskit.Helpers.Callback
import org.json.JSONObject

class DistanceMatrixTask(
        origin: String, destination: String,
        private val callback: Callback<Response>
) : GoogleApiRequestTask(mapOf(
        "origins" to origin,
        "destinations" to destination
)) {

    data class Response(
            val durationSeconds: Int?,
            val distanceMeters: Int?,
    )

    /**
     * The endpoint host is looked up from the maps domain key in Settings, falling back to the
     * default maps endpoint name.
     */
    override fun getEndpointUrl(): String = Webservice.getInstance().getEndPoint(Settings.getString("MAPS_END_POINT_DOMAIN_KEY", Webservice.DEFAULT_MAPS_END_POINT_NAME)).displayEndPointUrl + "/maps/api/distancematrix/json"

    override fun onReceivedValidJson(json: JSONObject?) {
        json ?: return notifyListenerOfError(Exception("Received invalid response"))

        val status = json.optString("status")
        if (status != "OK") {
            return notifyListenerOfError(Exception("Received error status code: $status"))
        }

        val routes = json.optJSONArray("rows")
        if (routes == null || routes.length() < 1) {
            return notifyListenerOfError(Exception("Empty rows response"))
        }

        val firstAddressResult = routes.optJSONObject(0)
        val distanceResponse = firstAddressResult?.optJSONArray("elements")?.optJSONObject(0)
        val durationObject = distanceResponse?.optJSONObject("duration")
        val distanceObject = distanceResponse?.optJSONObject("distance")

        // Passing -1 as the default marks a missing or non-numeric value, which becomes null
        // below. A missing duration object gives null directly through the safe call.
        var duration: Int? = durationObject?.optInt("value", -1)
        var distance: Int? = distanceObject?.optInt("value", -1)
        if (duration == -1)
            duration = null
        if (distance == -1)
            distance = null

        // The callback gets its result before the base class handles the JSON.
        callback.onSuccess(Response(duration, distance))

        super.onReceivedValidJson(json)
    }

    override fun notifyListenerOfError(error: Exception) {
        super.notifyListenerOfError(error)
        callback.onError(error)
    }
}
