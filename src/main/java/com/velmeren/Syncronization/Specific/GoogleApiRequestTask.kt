/*
 * Base for Google API JSON requests: subclasses supply the endpoint, and the URL gets the API key
 * followed by every request param, each value turned into a string with toString.
 */
package com.velmeren.Syncronization.Specific

import android.net.Uri
import com.velmeren.isskit.Webservice.JsonTask

abstract class GoogleApiRequestTask(params: Map<String, Any>) : JsonTask(0, params) {
    private val googleApiKey = "YOUR_GOOGLE_API_KEY"

    override fun getUrl(): String {
        return Uri.Builder().apply {
            encodedPath(getEndpointUrl())
            appendQueryParams(this)
        }.toString()
    }

    protected abstract fun getEndpointUrl(): String

    private fun appendQueryParams(builder: Uri.Builder) {
        builder.appendQueryParameter("key", googleApiKey)
        for ((key, value) in getParams()) {
            builder.appendQueryParameter(key, value.toString())
        }
    }
}
