/*
 * Defines an exception whose message appends the cause's text to its own, or falls back to the
 * class name, and whose timeout and connection flags search that combined message
 * case-insensitively.
 */
package com.velmeren.isskit.Helpers

import android.text.TextUtils
import java.util.Locale

class ICException : Exception {
    /**
     * Looks up the text by id through LocalizationManager.
     */
    constructor(messageId: Int) : this(LocalizationManager.getString(messageId))
    constructor(message: String?) : super(message)
    constructor(message: String?, throwable: Throwable?) : super(message, throwable)
    constructor(throwable: Throwable?) : super(throwable)

    override val message: String
        get() {
            // Add cause to the superclass message
            var message = super.message
            if (!TextUtils.isEmpty(message)) {
                super.cause?.let { cause ->
                    val causeString = if (TextUtils.isEmpty(cause.message)) {
                        cause.javaClass.simpleName
                    } else {
                        cause.message
                    }
                    if (message != causeString) { // prevent duplicated message
                        message = "$message: $causeString"
                    }
                }

                return message!!
            } else {
                // With no own message, the cause is ignored and only this class's simple name is
                // returned.
                return javaClass.simpleName
            }
        }

    val isTimeoutError: Boolean
        get() {
            val message = message
            if (TextUtils.isEmpty(message)) {
                return false
            }
            // Locale.US keeps lowercasing independent of the device locale.
            return message.lowercase(Locale.US).contains("timeout")
        }

    val isConnectionError: Boolean
        get() {
            val message = message
            if (TextUtils.isEmpty(message)) {
                return false
            }
            return message.lowercase(Locale.US)
                .contains("connection to the server failed")
        }
}
