/*
 * Downloads customer alert notes through one shared, lazily created sync manager. The companion
 * entry point drops customers that need no download. It aborts any sync still running on the
 * shared instance, then builds a notes scenario holding one LatestCustomerNotesGetTask. It stores
 * the customers and callback on the instance and then queues the scenario. When a task fails,
 * onTaskFailed uses those stored fields to report a localized error naming the customers, so it
 * always describes the most recent call.
 */
package com.velmeren.Syncronization.Managers

import com.activeandroid.query.Select
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.LatestCustomerNotesGetTask
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.ICException
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Webservice.WebTask

class CustomerNotesSyncManager : ICSyncManager() {
    var customers: List<DBCustomer>? = emptyList()
    var callback: Callback<Unit>? = null

    companion object {
        /**
         * This single instance is shared by every call, and each call overwrites its customers and
         * callback fields.
         */
        val customerNotesSyncManager by lazy { CustomerNotesSyncManager() }

        fun syncCustomerAlerts(customer: DBCustomer, callback: Callback<Unit>) {
            syncCustomerAlerts(listOf(customer), callback)
        }

        /**
         * Customers without alerts or without an id are dropped. Customers whose
         * latestAlertVersion already matches a stored note's rvNumber are dropped too, since they
         * are up to date.
         */
        fun syncCustomerAlerts(customers: List<DBCustomer>, callback: Callback<Unit>) {
            val customersWithAlerts = customers
                .filter { it.hasAlerts && it.id != null }
                .filterNot {
                    val latestAlertVersion = it.latestAlertVersion
                    // The lookup matches any stored note with that rvNumber, whatever customer it
                    // belongs to.
                    latestAlertVersion != null && Select().from(DBCustomerNote::class.java)
                        .where("rvNumber = ?", latestAlertVersion)
                        .exists()
                }

            // With nothing to download, success is reported at once, no scenario is queued, and
            // any running sync is left alone.
            if (customersWithAlerts.isEmpty()) {
                callback.onSuccess(null)
                return
            }

            // A running sync is aborted before the shared customers and callback fields are
            // replaced below.
            if (!customerNotesSyncManager.isIdle) {
                customerNotesSyncManager.abort()
            }

            // The true flag limits the request to alerts, and the task also gets the callback, so
            // success is reported when the task finishes.
            val notesTask = LatestCustomerNotesGetTask(
                customersWithAlerts.map { it.id },
                true,
                callback
            )
            val scenario = ICSyncScenario.notesSyncScenario().apply { addTask(notesTask) }

            customerNotesSyncManager.apply {
                this.customers = customersWithAlerts
                this.callback = callback
            }.addSyncScenario(scenario)
        }
    }

    override fun onTaskFailed(task: WebTask?, error: Exception?) {
        super.onTaskFailed(task, error)

        // Lists customers as "Name (id)", comma-separated, or "?" when customers is null.
        val customerDetails = customers?.joinToString {
            "${it.fullName} (${it.id})"
        } ?: "?"
        val errorMessage = LocalizationManager.getString(R.string.customer_alerts_download_failed, customerDetails)
        // The callback is nullable here because it is only set once a sync has been queued.
        callback?.onError(ICException(errorMessage))
    }
}
