/*
 * Shows a customer's notes as a cursor-backed list grouped by customer, with section headers,
 * alert markers and up to three image thumbnails per row. getDataCursor builds one raw SQL query
 * from the inherited customer selection plus the optional type and alert filters stored by
 * applyFilter, and bindView fills each row from that cursor. Taps, long presses and popup-menu
 * choices load the note by its _id and pass it to the host's EventListener after permission and
 * store checks. Binding and the click handlers share the one cursor, so every handler moves it to
 * its row before reading. A DBCustomer data-change broadcast refreshes the list, and
 * requestRemoteDataIfNeeded starts a notes sync for the customer unless skipped.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.TextView

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.DB.Models.DBEmployee
import com.velmeren.Helpers.NameFormatter
import com.velmeren.Helpers.getBool
import com.velmeren.Helpers.getInt
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.getString
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView
import com.velmeren.UI.Shared.Images.ViewImagesDialog
import com.velmeren.UserSession
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.CursorFragment
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

import java.util.Date

class CustomerNotesListFragment : CustomerDataListBaseFragment(), PopupMenu.OnMenuItemClickListener {

    /**
     * Holds a note row's views, each looked up once by id, so bindView can reuse them.
     */
    private class ViewHolder(itemView: View) {
        val sectionHeaderTextView = itemView.findViewById<TextView>(R.id.section_header_text_view)
        val dateTextView = itemView.findViewById<TextView>(R.id.date_text_view)
        val customerTextView = itemView.findViewById<TextView>(R.id.customer_text_view)
        val employeeTextView = itemView.findViewById<TextView>(R.id.employee_text_view)
        val notesTextView = itemView.findViewById<TextView>(R.id.notes_text_view)
        val warningStroke = itemView.findViewById<View>(R.id.warning_stroke_view)
        val warningIcon = itemView.findViewById<View>(R.id.warning_icon_view)
        val alertsTextView = itemView.findViewById<TextView>(R.id.alerts_text_view)
        val roundedCornersImageView1 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView1)
        val roundedCornersImageView2 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView2)
        val roundedCornersImageView3 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView3)
    }

    /**
     * Host callbacks that receive the loaded note for viewing, editing or deleting; after
     * onNoteDeleteSelected returns, this fragment refreshes the list itself.
     */
    interface EventListener : ICFragment.EventListener {
        fun onNoteSelected(note: DBCustomerNote)
        fun onNoteEditSelected(note: DBCustomerNote)
        fun onNoteDeleteSelected(note: DBCustomerNote)
    }

    /**
     * Narrows the base listener to this interface; a null listener stays null, but a non-null
     * listener of another type makes the cast throw.
     */
    override fun getListener(): EventListener? {
        return super.getListener() as EventListener?
    }

    /**
     * Row chosen by the last long press; while it is -1, moveToPosition fails, so onMenuItemClick
     * does nothing and returns false.
     */
    private var longPressedPosition: Int = -1

    /**
     * An empty list adds no type clause, so notes of every type are shown.
     */
    private var noteTypeFilterIds: List<Int> = listOf()
    private var alertsOnlyFilter: Boolean = false

    /**
     * Stores both filters and reloads; for example, applyFilter(listOf(2, 5), true) makes the next
     * query add " AND DBCustomerNote.customerNoteTypeId IN (2,5)" and the isAlert/isPosAlert
     * clause.
     */
    fun applyFilter(noteTypeIds: List<Int>, alertsOnly: Boolean) {
        noteTypeFilterIds = noteTypeIds
        alertsOnlyFilter = alertsOnly
        this.reloadData()
    }

    override fun getEmptyViewTextId(): Int {
        return R.string.empty_notes
    }

    override fun getCursorRequest(): CursorFragment.CursorRequest? {
        return null
    }

    /**
     * Returns no cursor until a customer is set.
     */
    override fun getDataCursor(filter: String?): Cursor? {
        customer ?: return null

        val typeFilter = if (noteTypeFilterIds.isNotEmpty()) {
            " AND DBCustomerNote.customerNoteTypeId IN (${noteTypeFilterIds.joinToString(",")})"
        } else {
            ""
        }
        val alertsFilter = if (alertsOnlyFilter) {
            " AND (DBCustomerNote.isAlert = 1 OR DBCustomerNote.isPosAlert = 1)"
        } else {
            ""
        }

        // Pieces are appended right after "isDeleted = 0 ", so each must carry its own leading "
        // AND", as both filters here do; with no filters set, only customerQuerySelection is
        // added.
        val resolvedSelection = customerQuerySelection + typeFilter + alertsFilter

        // The INNER JOIN to DBCustomerNoteType drops notes whose type row is missing, while the
        // LEFT JOINs keep notes with no employee or company. Sorting by customer id keeps each
        // customer's notes contiguous, which isSectionHeaderNeeded relies on; inside a group,
        // isAlert notes come first, then the newest. isPosAlert plays no part in the order.
        val sql = "SELECT " +
                "   DBCustomerNote._id," +
                "   DBCustomerNote.createdDate," +
                "   DBCustomerNote.note," +
                "   DBCustomerNote.isAlert," +
                "   DBCustomerNote.isPosAlert," +
                "   DBCustomerNote.imageUrl1," +
                "   DBCustomerNote.imageUrl2," +
                "   DBCustomerNote.imageUrl3," +
                "   DBCustomerNote.companyId," +
                "   DBCustomer.id AS sectionId," +
                "   DBCustomer.parentCustomerId," +
                "   DBCustomer.parentCustomerMobileId," +
                "   DBCustomer.firstName," +
                "   DBCustomer.lastName," +
                "   IFNULL(DBEmployee.fullName, '?') AS employeeFullName," +
                "   DBCustomerNoteType.name AS typeName," +
                "   loc.name as companyName" +
                " FROM " +
                "   DBCustomerNote" +
                "   INNER JOIN DBCustomer ON (DBCustomerNote.customerId = DBCustomer.id OR DBCustomerNote.customerMobileId = DBCustomer.mobileId)" +
                "   LEFT JOIN DBEmployee ON (DBCustomerNote.employeeId = DBEmployee.id)" +
                "   INNER JOIN DBCustomerNoteType ON (DBCustomerNote.customerNoteTypeId = DBCustomerNoteType.id)" +
                "   LEFT JOIN DBCompany loc ON DBCustomerNote.companyId = loc.id" +
                " WHERE " +
                "   DBCustomerNote.isDeleted = 0 AND DBCustomer.isDeleted = 0 " +
                resolvedSelection +
                " ORDER BY " +
                "   DBCustomer.id ASC," +
                "   DBCustomerNote.isAlert DESC," +
                "   DBCustomerNote.createdDate DESC"

        return ActiveAndroid.rawQuery(sql, null)
    }

    /**
     * Adds this fragment's receiver, for DBCustomer data-change events, on top of whatever the
     * base class observes, and removes it when shouldObserve is false.
     */
    override fun observeBroadcasts(shouldObserve: Boolean) {
        super.observeBroadcasts(shouldObserve)
        BroadcastManager.observeBroadcasts(shouldObserve, mNotesChangesReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomer::class.java))
    }

    /**
     * Reloads the list on any DBCustomer data-change broadcast.
     */
    private val mNotesChangesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onRefresh()
        }
    }

    /**
     * Inflates with attachToRoot false, as an adapter row must be.
     */
    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_customer_note, parent, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Reuses a holder stored in the view's tag when there is one, or else looks the views up
        // again.
        val viewHolder = view.tag as ViewHolder? ?: ViewHolder(view)

        val unknown = LocalizationManager.getString(R.string.app_general_unknown)

        val note = cursor.getString("note")
        val customerFirstName = cursor.getString("firstName")
        val customerLastName = cursor.getString("lastName")
        // Throws if the formatter returns null for these names.
        val customerFullName = NameFormatter.formatMaskedFullName(customerFirstName, customerLastName)!!
        // The query turns a missing employee into '?', so such a note shows '?' inside the
        // notes_by_format text.
        val employeeFullName = cursor.getString("employeeFullName")
        val createdDate = cursor.getLong("createdDate")
        val isAlert = cursor.getBool("isAlert")
        val isPosAlert = cursor.getBool("isPosAlert")
        val typeName = cursor.getString("typeName")
        val imagesUrl: Array<String?> = arrayOfNulls(3)
        // The index check covers a cursor without this column; the LEFT JOIN can still make its
        // value null when no company matches.
        val companyColumnIndex = cursor.getColumnIndex("companyName")
        val companyName = if (companyColumnIndex >= 0) cursor.getString(companyColumnIndex) else ""

        imagesUrl[0] = cursor.getString("imageUrl1")
        imagesUrl[1] = cursor.getString("imageUrl2")
        imagesUrl[2] = cursor.getString("imageUrl3")

        // A createdDate of 0 shows the localized unknown text instead of a date.
        val noteDate = if (createdDate != 0L)
            LocalizationManager.getFormattedDate(Date(createdDate))
        else unknown

        // Shows the customer's name only on the first row of each customer group.
        if (isSectionHeaderNeeded(cursor.position)) {
            viewHolder.sectionHeaderTextView.visibility = View.VISIBLE
            viewHolder.sectionHeaderTextView.text = customerFullName
        } else {
            viewHolder.sectionHeaderTextView.visibility = View.GONE
        }

        viewHolder.dateTextView.text = noteDate
        viewHolder.customerTextView.text = LocalizationManager.getString(R.string.app_general_for_format, typeName, customerFullName)
        viewHolder.employeeTextView.text = if (employeeFullName != null) LocalizationManager.getString(R.string.notes_by_format, employeeFullName, companyName) else unknown
        viewHolder.notesTextView.text = note
        // One visibility value drives the stroke, the icon and the alert label, so they appear
        // together whenever either alert flag is set.
        val alertVisiblity = if (isAlert || isPosAlert) View.VISIBLE else View.GONE
        viewHolder.warningStroke.visibility = alertVisiblity
        viewHolder.warningIcon.visibility = alertVisiblity
        // The combined case must be tested first; for example, isAlert true with isPosAlert false
        // falls through to the booking-only text.
        val alertType = when {
            (isAlert && isPosAlert) -> LocalizationManager.getString(R.string.note_alert_type_booking_pos)
            isAlert -> LocalizationManager.getString(R.string.note_alert_type_booking)
            isPosAlert -> LocalizationManager.getString(R.string.note_alert_type_pos)
            else -> ""
        }
        viewHolder.alertsTextView.text = alertType
        viewHolder.alertsTextView.visibility = alertVisiblity

        // All thumbnails are hidden first because rows are recycled; setImagePicker shows only
        // those that have a URL, so no image from an earlier note stays on screen.
        viewHolder.roundedCornersImageView1.visibility = View.GONE
        viewHolder.roundedCornersImageView2.visibility = View.GONE
        viewHolder.roundedCornersImageView3.visibility = View.GONE

        setImagePicker(viewHolder.roundedCornersImageView1, imagesUrl[0])
        setImagePicker(viewHolder.roundedCornersImageView2, imagesUrl[1])
        setImagePicker(viewHolder.roundedCornersImageView3, imagesUrl[2])

        // Each listener passes the whole three-slot array, nulls included, with the tapped index,
        // so the dialog opens on that image.
        viewHolder.roundedCornersImageView1.setOnClickListener { showImageDialog(imagesUrl, 0, customerFullName) }
        viewHolder.roundedCornersImageView2.setOnClickListener { showImageDialog(imagesUrl, 1, customerFullName) }
        viewHolder.roundedCornersImageView3.setOnClickListener { showImageDialog(imagesUrl, 2, customerFullName) }
    }

    /**
     * Compares this row's sectionId with the row above; for sectionIds 7, 7, 9, headers show at
     * positions 0 and 2. It leaves the shared cursor one row back, so bindView reads every column
     * before calling it.
     */
    private fun isSectionHeaderNeeded(position: Int): Boolean {
        val cursor = cursor

        if (cursor != null && cursor.moveToPosition(position)) {
            if (position == 0) {
                return true
            }

            val currentCustomerId = cursor.getLong(cursor.getColumnIndex("sectionId"))

            cursor.moveToPosition(position - 1)
            val previousCustomerId = cursor.getLong(cursor.getColumnIndex("sectionId"))

            return currentCustomerId != previousCustomerId
        }

        return false
    }

    /**
     * A null or empty URL leaves the view hidden; otherwise it loads the URL, shows the view and
     * rounds its corners by 5.
     */
    private fun setImagePicker(picker: RoundedCornersImageView, stringUrl: String?) {
        if (stringUrl.isNullOrEmpty()) {
            return
        }
        picker.setImageUrl(stringUrl, ImageLoadingManager.getImageLoader())
        picker.visibility = View.VISIBLE
        picker.setCornerRadius(5f)
    }

    /**
     * Opens the image viewer in the child fragment manager under a fixed tag.
     */
    private fun showImageDialog(imagePathList: Array<String?>, idx: Int, title: String) {
        val viewImagesDialog = ViewImagesDialog()
        viewImagesDialog.setTitle(title)
        viewImagesDialog.setImages(imagePathList)
        viewImagesDialog.setImageIndex(idx)
        viewImagesDialog.show(getChildFragmentManager(), "IMAGE_VIEW_DIALOG")
    }

    /**
     * True when the note's companyId differs from the session's current company; such notes cannot
     * be opened, edited or deleted here.
     */
    private fun noteFromAnotherStore(cursor: Cursor): Boolean {
        return UserSession.getInstance().currentCompanyId != cursor.getInt("companyId")
    }

    /**
     * Opening a note is gated by PincodeDialog with this permission, and the note is loaded only
     * in the success callback.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val requiredPermission = 75

        val callback = object : Callback<DBEmployee?>() {
            override fun onSuccess(data: DBEmployee?) {
                // The cursor is fetched and checked inside the callback instead of being captured
                // earlier, so a cursor that was closed meanwhile is not read.
                val cursor = cursor

                if (cursor != null && !cursor.isClosed) {
                    cursor.moveToPosition(position)

                    if (!noteFromAnotherStore(cursor)) {
                        val model = DBCustomerNote::class.java
                        val noteId = cursor.getLong(cursor.getColumnIndex("_id"))
                        // A note that no longer loads by this _id is ignored without any message.
                        val note = Model.load(model, noteId) ?: return
                        listener?.onNoteSelected(note)
                    } else {
                        ICAlertDialog.warning(LocalizationManager.getString(R.string.note_edit_from_another_store))
                    }
                }
            }
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                requiredPermission,
                R.string.enter_managers_pincode_to_edit_notes,
                R.string.user_has_no_permissions_for_edit_notes, callback, childFragmentManager)
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        val cursor = cursor

        if (cursor != null && !cursor.isClosed) {
            // The position is kept here so onMenuItemClick can move the cursor back to this row,
            // since binding may move the cursor while the menu is open.
            longPressedPosition = position
            cursor.moveToPosition(position)

            // The menu is anchored to the pressed row and its choices go to onMenuItemClick;
            // returning true consumes the long press so onItemClick does not fire as well.
            val popupMenu = PopupMenu(activity, view)
            val inflater = activity?.menuInflater
            inflater?.inflate(R.menu.standard_actions, popupMenu.menu)

            popupMenu.setOnMenuItemClickListener(this)
            popupMenu.show()

            return true
        }

        return false
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The cursor is moved back to the row chosen in onItemLongClick.
        val cursor = cursor

        if (cursor != null && !cursor.isClosed && cursor.moveToPosition(longPressedPosition)) {
            val model = DBCustomerNote::class.java
            val noteId = cursor.getLong(cursor.getColumnIndex("_id"))
            val note = Model.load(model, noteId)

            // Edit and delete both refuse notes from another store, each with its own warning; any
            // other menu item returns false, leaving it unhandled.
            when (item.itemId) {
                R.id.edit -> if (!noteFromAnotherStore(cursor)) {
                    listener?.onNoteEditSelected(note)
                } else {
                    ICAlertDialog.warning(LocalizationManager.getString(R.string.note_edit_from_another_store))
                }
                R.id.delete -> if (!noteFromAnotherStore(cursor)) {
                    listener?.onNoteDeleteSelected(note)
                    // Reloads the list right after the host has handled the delete.
                    onRefresh()
                } else {
                    ICAlertDialog.warning(LocalizationManager.getString(R.string.note_delete_from_another_store))
                }
                else -> return false
            }

            return true
        }

        return false
    }

    /**
     * Does nothing when skipDataRefresh says so; otherwise it starts the notes sync scenario for
     * the current customer.
     */
    override fun requestRemoteDataIfNeeded() {
        if (skipDataRefresh()) {
            return
        }

        startRemoteDataSync(ICSyncScenario.notesSpecialSyncScenario(customer))
    }
}
