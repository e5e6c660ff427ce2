/*
 * Fetches products the same way as a standard paged get task, with two changes. The number of
 * pages fetched in parallel is capped by a configured limit. The URL asks for ecommerce images
 * only when the current company offers online ordering and the current customer display is
 * enabled.
 */
package com.velmeren.Syncronization.Specific

import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBCustomerDisplay
import com.velmeren.Helpers.Settings
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Synchronization.StandardGetTask

open class GetProductsTask(
    resource: String?,
    params: Map<String, Any>?,
    entityClass: Class<out SyncableEntity?>?
) : StandardGetTask(resource, params, entityClass) {
    override fun getParallelPageFetchLimit(): Int {
        return Settings.getParallelPageFetchLimit()
    }

    override fun getUrl(): String {
        val isEcommerceEnabled = DBCompany.currentCompany()?.onlineOrderingAvailable ?: false
        val isCustomerDisplayEnabled = DBCustomerDisplay.currentDisplay()?.isEnabled ?: false
        // A missing company or display counts as disabled, so online ordering with no display adds
        // nothing.
        val fetchEcommerceImagesParam = if (isEcommerceEnabled && isCustomerDisplayEnabled) {
            "&includeEcommerceImages=true"
        } else {
            ""
        }
        return super.getUrl() + fetchEcommerceImagesParam
    }
}
