/*
 * Fetches the latest notes for a list of customers, optionally alerts only. Each customer is
 * paired with the highest version of its stored, non-deleted notes, or null if it has none.
 * execute builds that list from the local database and sends it as JSON bodies in pages of 50
 * entries. requestNextPage advances the offset until isLastPageProcessed is true. When the task
 * finishes, it clears the cached contact display details for the customers and calls the optional
 * callback, which also receives errors.
 */
package com.velmeren.Syncronization.Specific

import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.Helpers.getInt
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.isNull
import com.velmeren.isskit.Helpers.Callback
import org.json.JSONObject

class LatestCustomerNotesGetTask(
    var customerIds: List<Int>,
    private val onlyAlerts: Boolean = false,
    private val callback: Callback<Unit>? = null
) : SpecialGetTask(
    1,
    "customer/notes/latest",
    mapOf("quantityPerCustomer" to requestPageSize),
    DBCustomerNote::class.java) {

    companion object {
        /**
         * The same value sets quantityPerCustomer and the number of entries in each request body.
         */
        private const val requestPageSize = 50
    }

    private val noteVersionColumnName = "lastCustomerNoteVersion"
    private val customerIdColumnName = "customerId"

    private val requestParamsList = mutableListOf<Pair<String, Long?>>()
    private var currentParamsToSend: List<Pair<String, Long?>>? = null
    /**
     * Index of the first entry of the next page to send.
     */
    private var customerIdsListOffset: Int = 0

    init {
        if (onlyAlerts) {
            params["isAlert"] = true
        }
    }

    private fun prepareRequestParams() {
        requestParamsList.clear()

        // Deleted notes are ignored, and in alerts mode only alert notes count toward a customer's
        // highest version.
        val query = Select(
            "DBCustomerNote.customerId AS $customerIdColumnName",
            "MAX(DBCustomerNote.rvNumber) AS $noteVersionColumnName"
        ).from(DBCustomerNote::class.java)
            .where("DBCustomerNote.isDeleted = 0")
            .and("DBCustomerNote.customerId IN (${customerIds.joinToString()})")
            .and(if (onlyAlerts) "DBCustomerNote.isAlert" else "1")
            .groupBy("DBCustomerNote.customerId")

        val sql = query.toSql()

        // Every id starts with a null version, and ids found in the query are removed, so only
        // customers with no matching notes are left.
        val customerWithoutNote = HashMap(customerIds.associate {
            Pair(it.toString(), null)
        })

        ActiveAndroid.rawQuery(sql, null).use {
            it.moveToFirst() || run {
                // No stored notes: every customer is requested without a version.
                requestParamsList.addAll(customerWithoutNote.toList())
                return
            }

            do {
                val customerId = it.getInt(customerIdColumnName)
                val lastCustomerNoteDate: Long? = if (it.isNull(noteVersionColumnName)) {
                    null
                } else {
                    it.getLong(noteVersionColumnName)
                }
                val customIdString = customerId.toString()
                requestParamsList.add(customIdString to lastCustomerNoteDate)
                customerWithoutNote.remove(customIdString)
            } while (it.moveToNext())

            // Customers without notes come after those with notes, in HashMap order. For ids 1, 2
            // and 3 with notes only for 2, this gives ("2", version) followed by 1 and 3 with
            // null.
            requestParamsList.addAll(customerWithoutNote.toList())
        }
    }

    override fun prepareEntities() {
        // Do nothing
    }

    override fun shouldAppendParamsInUrl(): Boolean {
        return true
    }

    override fun isLastPageProcessed(): Boolean {
        // With 120 entries the offset goes 50, 100, 150, so this is true once the third page has
        // been built.
        return customerIdsListOffset >= requestParamsList.size
    }

    override fun requestNextPage() {
        super.requestNextPage()

        currentParamsToSend = if (requestParamsList.isEmpty()) {
            null
        } else {
            // At offset 100 of 120 entries, this takes entries 100 to 119, because the end is
            // capped at the list size.
            requestParamsList.subList(customerIdsListOffset, (customerIdsListOffset + requestPageSize)
                .coerceAtMost(requestParamsList.size))
        }

        // The offset moves past the page just built, even when that page was short.
        customerIdsListOffset += requestPageSize

        performHttpRequest()
    }

    override fun execute() {
        prepareRequestParams()

        // The list is only empty when customerIds is empty, and the start and finish calls still
        // let the callback fire without a request.
        if (requestParamsList.isEmpty()) {
            notifyListenerOfStart()
            notifyListenerOfFinish()
            return
        }

        // The first page and the offset are set before super.execute, so the first body holds
        // entries 0 to 49 and later pages start at 50.
        currentParamsToSend = requestParamsList.subList(0, requestPageSize
            .coerceAtMost(requestParamsList.size))
        customerIdsListOffset = requestPageSize

        super.execute()
    }

    override fun getRequestBody(): String? {
        if (currentParamsToSend != null) {
            // The body maps each customer id string to that customer's version.
            return JSONObject(currentParamsToSend!!.toMap()).toString()
        }
        return null
    }

    override fun notifyListenerOfFinish() {
        super.notifyListenerOfFinish()
        // The cache is cleared for every requested id, not only for ids that received notes.
        DBCustomer.ContactDisplayDetails.removeFromCache(customerIds)
        callback?.onSuccess(null)
    }

    override fun notifyListenerOfError(error: Exception) {
        super.notifyListenerOfError(error)
        callback?.onError(error)
    }
}
