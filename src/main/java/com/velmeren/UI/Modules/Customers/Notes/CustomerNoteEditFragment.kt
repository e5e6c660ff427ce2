/*
 * Edits a customer note in a form: it loads the note into form items, lets the user attach up to
 * three camera photos, and writes the form values back onto the same note when asked. Assigning
 * `note` and creating the view both call modelToForm, which does nothing until both exist. Each
 * photo slot is tracked by three parallel arrays indexed 0..2, holding the bitmap, the path and a
 * delete flag; formToModel and photoPickersIsChanged read these arrays. A camera launch goes
 * through startPhotoPicker, which either starts the intent with the picker id as request code or
 * stores a deferred launch that the permission receiver replays, and the result comes back through
 * onActivityResult. Lifecycle hooks broadcast whether the editor is active, and a press on the
 * disabled background asks the listener to show a save dialog.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.DB.Models.DBCustomerNoteType
import com.velmeren.DB.Models.DBEmployee
import com.velmeren.R
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Controls.FranposCamera
import com.velmeren.UI.Shared.Controls.PhotoPicker
import com.velmeren.UI.Shared.Forms.FormFragment
import com.velmeren.UI.Shared.Forms.FormItem
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.UI.Shared.Forms.SwitchFormItem
import com.velmeren.UI.Shared.Forms.TextInputFormItem
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator
import com.velmeren.UI.Shared.Images.ViewImagesDialog
import com.velmeren.isskit.Helpers.AssetManager
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

import java.io.IOException

class CustomerNoteEditFragment : FormFragment() {
    /**
     * Family of the note's customer, filled by modelToForm. formToModel looks up the selected
     * customer here by mobileId, so it returns null if modelToForm has not run.
     */
    private var mCustomerFamily: List<DBCustomer>? = null
    /**
     * Bitmaps captured in this session, one per slot, with index 0..2 matching Picker1..Picker3. A
     * slot stays null until a photo is taken into it.
     */
    private val mImagesList = arrayOfNulls<Bitmap>(3)
    private lateinit var mNotesItem: TextInputFormItem
    private lateinit var mNoteTypeItem: OptionFormItem
    private lateinit var mEmployeeItem: OptionFormItem
    private lateinit var mIsAlertItem: SwitchFormItem
    private lateinit var mIsPosAlertItem: SwitchFormItem
    private lateinit var photoPicker1: PhotoPicker
    private lateinit var photoPicker2: PhotoPicker
    private lateinit var photoPicker3: PhotoPicker
    private val mImagesPath = arrayOfNulls<String>(3)
    /**
     * Per-slot delete flag: null until the slot is touched, true after a clear, false after a new
     * capture.
     */
    private val isImagesDelete = arrayOfNulls<Boolean>(3)
    private lateinit var mCustomerItem: OptionFormItem
    /**
     * Camera launch held back until the permission broadcast arrives. It sets itself back to null
     * when it runs.
     */
    private var pendingRequestAction:(() -> Unit)? = null

    open interface EventListener : ICFragment.EventListener {
        fun showSaveFormDialog(noteEditFragment: CustomerNoteEditFragment?)
    }

    /**
     * Each id doubles as the activity request code, so onActivityResult can map a result back to
     * its slot.
     */
    enum class PickerId(val id: Int) {
        Picker1(1),
        Picker2(2),
        Picker3(3);

        companion object {
            /**
             * Linear search over the three values. Any request code not issued here, for example
             * 4, gives null.
             */
            fun getById(id: Int): PickerId? {
                for (item in PickerId.values()) {
                    if (item.id == id) {
                        return item;
                    }
                }
                return null
            }
        }
    }

    /**
     * Option wrapper for the customer selector. Equality and hash use only mobileId, so a freshly
     * built wrapper passed to setValue matches the option already in the list. The constructor
     * throws if the customer's mobileId is null.
     */
    private class CustomerOptionModel(customer: DBCustomer) {
        val fullName: String = customer.fullName ?: ""
        val mobileId: Long = customer.mobileId!!

        override fun toString(): String {
            return fullName
        }

        override fun equals(other: Any?): Boolean {
            if (other is CustomerOptionModel) {
                return mobileId == other.mobileId
            }

            // For any other type this falls back to reference equality, which is false.
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return mobileId.hashCode()
        }
    }

    /**
     * Setting the note reloads the form. Before the view exists modelToForm returns early, and
     * onViewCreated repeats the load.
     */
    var note: DBCustomerNote? = null
        set(value) {
            field = value
            modelToForm()
        }


    /**
     * The host listener must implement EventListener, otherwise this cast throws.
     */
    override fun getListener(): EventListener? {
        return super.getListener() as EventListener?
    }

    override fun observeBroadcasts(isObserving: Boolean) {
        // The permission receiver is registered for a sticky broadcast, and it clears that
        // broadcast itself once it has handled it.
        BroadcastManager.observeStickyBroadcast(isObserving, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver)
        BroadcastManager.observeBroadcasts(isObserving, mDisabledBackgroundPressedReceiver, "DISABLED_BACKGROUND_PRESSED")
    }

    private val mDisabledBackgroundPressedReceiver: BroadcastReceiver = object : UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context, intent: Intent) {
            val listener: EventListener? = listener
            listener?.showSaveFormDialog(this@CustomerNoteEditFragment)
        }
    }

    private val permissionGrantedReceiver: BroadcastReceiver = object : UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            // Ignored while there is no view, while the fragment is hidden, or when no camera
            // launch is pending.
            if (view == null || !isVisible || pendingRequestAction == null)
                return

            val requestId = intent?.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0)
            // Only broadcasts with the camera permission request id are handled. A missing extra
            // reads as 0 and is ignored.
            if (requestId == null || requestId != FranposCamera.REQUEST_CAMERA_PERMISSION_ID)
                return

            // The sticky broadcast is cleared only after the request id matches, so a broadcast
            // meant for another request is left in place.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED")

            val result: IntArray =
                intent?.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS") ?: IntArray(0)
            // One granted entry is enough. An empty or missing results array falls through to the
            // toast.
            if (result.contains(PackageManager.PERMISSION_GRANTED)) {
                pendingRequestAction?.invoke()
                return
            }

            ICAlertDialog.toastMessage(R.string.camera_permission_not_granted)
        }
    }

    /**
     * Every lateinit item and picker is bound here before modelToForm can touch them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_note_edit, container, false)

        mCustomerItem = view.findViewById(R.id.customer_item)
        mNotesItem = view.findViewById(R.id.notes_form_item)
        mNoteTypeItem = view.findViewById(R.id.note_type_item)
        mEmployeeItem = view.findViewById(R.id.employee_item);
        mIsAlertItem = view.findViewById(R.id.alert_switch)
        mIsPosAlertItem = view.findViewById(R.id.pos_alert_switch)

        photoPicker1 = view.findViewById(R.id.photoPicker1)
        photoPicker2 = view.findViewById(R.id.photoPicker2)
        photoPicker3 = view.findViewById(R.id.photoPicker3)
        photoPicker1.startPhotoPickerButton.setTextSize(80f)
        photoPicker2.startPhotoPickerButton.setTextSize(80f)
        photoPicker3.startPhotoPickerButton.setTextSize(80f)

        // Notes, note type and employee are required. The customer selector has no validator.
        mNotesItem.addValidator(NonEmptyStringValidator())
        mNoteTypeItem.addValidator(NonEmptyObjectValidator())
        mEmployeeItem.addValidator(NonEmptyObjectValidator());

        photoPicker1.startPhotoPickerButton.setOnClickListener {
            startPhotoPicker(PickerId.Picker1)
        }
        photoPicker2.startPhotoPickerButton.setOnClickListener {
            startPhotoPicker(PickerId.Picker2)
        }
        photoPicker3.startPhotoPickerButton.setOnClickListener {
            startPhotoPicker(PickerId.Picker3)
        }

        photoPicker1.clearPhotoPickerButton.setOnClickListener {onPressDeleteButton(PickerId.Picker1)}
        photoPicker2.clearPhotoPickerButton.setOnClickListener {onPressDeleteButton(PickerId.Picker2)}
        photoPicker3.clearPhotoPickerButton.setOnClickListener {onPressDeleteButton(PickerId.Picker3)}

        // Each thumbnail opens the dialog with all three paths, starting at its own slot index.
        photoPicker1.roundedCornersImageView.setOnClickListener { showImageDialog(mImagesPath, 0) }
        photoPicker2.roundedCornersImageView.setOnClickListener { showImageDialog(mImagesPath, 1) }
        photoPicker3.roundedCornersImageView.setOnClickListener { showImageDialog(mImagesPath, 2) }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where the note was assigned before the view existed.
        modelToForm()
    }

    override fun onPause() {
        // Paired with onResume: false is sent on pause and true on resume.
        val intent = Intent("MODAL_BACKGROUND_STATE_CHANGE_REQUESTED").apply {
            putExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE", false)
        }
        BroadcastManager.sendBroadcast(intent)
        super.onPause()
    }

    override fun onResume() {
        val intent = Intent("MODAL_BACKGROUND_STATE_CHANGE_REQUESTED").apply {
            putExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE", true)
        }
        BroadcastManager.sendBroadcast(intent)
        super.onResume()
    }

    override fun onFormItemValueChanged(item: FormItem<*>?, newValue: Any?) {
        super.onFormItemValueChanged(item, newValue)

        // Any user change marks the form dirty. modelToForm clears the flag at its end, after its
        // own setValue calls.
        form?.setDirty(true)
    }

    private fun modelToForm() {
        val note = note
        if (note != null && view != null) {
            val noteCustomer = note.customer
            if (noteCustomer != null) {
                // The selector options are built from this list, so only family members can be
                // chosen.
                mCustomerFamily = noteCustomer.getFamilyMembers(false)
                val customerOptions = ArrayList<CustomerOptionModel>()
                for(c in mCustomerFamily!!) {
                    customerOptions.add(CustomerOptionModel(c))
                }
                mCustomerItem.setOptionsModels(customerOptions)

                mNoteTypeItem.setOptionsModels(DBCustomerNoteType.getNoteTypes())
                mEmployeeItem.setOptionsModels(DBEmployee.getEmployeesByRole(DBEmployee.EmployeeRole.All.bitMask))
                // A new wrapper is enough to select the entry, because equality is by mobileId.
                mCustomerItem.setValue(CustomerOptionModel(noteCustomer))
                // The customer can be changed only while the note is unsaved.
                mCustomerItem.setInEditableState(!note.isSaved)
                mNotesItem.setValue(note.note)
                mNoteTypeItem.setValue(note.type)
                mEmployeeItem.setValue(note.employee)
                mIsAlertItem.setValue(note.isAlert)
                mIsPosAlertItem.setValue(note.isPosAlert)
                // The POS alert switch is hidden for customers that have a parent.
                mIsPosAlertItem.visibility = if (noteCustomer.hasParent()) View.GONE else View.VISIBLE
                // The employee is locked when the note's employee is a service provider. A null
                // employee leaves the item editable.
                mEmployeeItem.isReadOnly = note.employee?.isServiceProvider ?: false

                mImagesPath[0] = note.imageUrl1
                mImagesPath[1] = note.imageUrl2
                mImagesPath[2] = note.imageUrl3

                // Only slots with a non-null URL get a thumbnail here.
                note.imageUrl1?.let { setImagePicker(photoPicker1, it) }
                note.imageUrl2?.let { setImagePicker(photoPicker2, it) }
                note.imageUrl3?.let { setImagePicker(photoPicker3, it) }

                form?.setDirty(false)
            }
        }
    }

    /**
     * Writes the form values into the existing note and returns that same instance. It returns
     * null when there is no note or customer, or when the selected customer is not in
     * mCustomerFamily. The non-null casts need filled values, which is what the validators check.
     */
    fun formToModel(): DBCustomerNote? {
        val note = note
        if (note?.customer == null) {
            return null
        }

        val customerOptionModel = mCustomerItem.value as CustomerOptionModel
        // The match is by mobileId, so the full family record is stored rather than the option
        // wrapper.
        val customer = mCustomerFamily?.find{c -> c.mobileId == customerOptionModel.mobileId}
        if (customer == null) {
            return null
        }

        with(note) {
            setCustomer(customer)
            val employee = mEmployeeItem.value as DBEmployee
            employeeId = employee.id
            this.by = employee.email
            this.note = mNotesItem.value
            type = mNoteTypeItem.value as DBCustomerNoteType
            setIsAlert(mIsAlertItem.value as Boolean)
            setIsPosAlert(mIsPosAlertItem.value as Boolean)
            // A slot cleared and not filled again sends the literal "delete". Otherwise only a
            // newly captured bitmap is Base64-encoded, and an untouched slot leaves imageData1 as
            // it was.
            if(isImagesDelete[0] == true){
                imageData1 = "delete"
            } else{
                mImagesList[0]?.let {
                    imageData1 = AssetManager.toBase64(it)
                }
            }
            if(isImagesDelete[1] == true){
                imageData2 = "delete"
            } else {
                mImagesList[1]?.let {
                    imageData2 = AssetManager.toBase64(it)
                }
            }
            if(isImagesDelete[2] == true){
                imageData3 = "delete"
            } else {
                mImagesList[2]?.let {
                    imageData3 = AssetManager.toBase64(it)
                }
            }
            imageUrl1 = mImagesPath[0]
            imageUrl2 = mImagesPath[1]
            imageUrl3 = mImagesPath[2]
            markAsUpdated()
        }

        return note
    }

    /**
     * True if any slot was cleared or any path differs from the note's URL. For example, a capture
     * into slot 2 sets mImagesPath[1] to a file URL that is not imageUrl2, so the result is true.
     * Clearing and then re-capturing resets the flag to false, but the changed path still gives
     * true.
     */
    fun photoPickersIsChanged() : Boolean{
        if(isImagesDelete.any{it == true}) return true
        return !(note?.imageUrl1 == mImagesPath[0] &&
                note?.imageUrl2 == mImagesPath[1] &&
                note?.imageUrl3 == mImagesPath[2])
    }

    override fun willMoveToParent(parent: NavigationFragment?) {
        super.willMoveToParent(parent)
        if (parent == null) {
            // when the controller is about to be dismissed, make sure that the keyboard is hidden
            hideKeyboard()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes other than the three picker ids are ignored, and so are canceled results.
        val idPhoto = PickerId.getById(requestCode) ?: return
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // If resizing throws, the bitmap stays null, but the slot still shows the photo and stores
        // its path. formToModel then sends no image data for that slot while still writing its
        // file URL.
        var image_choose: Bitmap? = null
        try {
            image_choose = PhotoPicker.getResizeBitmapWithDate()
        } catch (e: IOException) {
            LogManager.log(e)
        }
        // The path comes from PhotoPicker's own state, not from the result intent.
        val urlPicture = "file://" + PhotoPicker.getPhotoPath()
        when (idPhoto) {
            PickerId.Picker1 -> {
                setImagePicker(photoPicker1, urlPicture)
                mImagesList[0] = image_choose
                mImagesPath[0] = urlPicture
                isImagesDelete[0] = false
            }
            PickerId.Picker2 -> {
                setImagePicker(photoPicker2, urlPicture)
                mImagesList[1] = image_choose
                mImagesPath[1] = urlPicture
                isImagesDelete[1] = false
            }
            PickerId.Picker3 -> {
                setImagePicker(photoPicker3, urlPicture)
                mImagesList[2] = image_choose
                mImagesPath[2] = urlPicture
                isImagesDelete[2] = false
            }
        }
    }

    /**
     * Maps each picker to its array index, 0 to 2.
     */
    private fun onPressDeleteButton(idPhoto: PickerId) {
        when (idPhoto) {
            PickerId.Picker1 -> {
                clearImagePicker(photoPicker1, 0)
            }
            PickerId.Picker2 -> {
                clearImagePicker(photoPicker2, 1)
            }
            PickerId.Picker3 -> {
                clearImagePicker(photoPicker3, 2)
            }
        }
    }

    /**
     * Launches the camera with the picker id as request code. Without permission, it stores the
     * launch in pendingRequestAction and asks for permission, and permissionGrantedReceiver runs
     * it once the grant arrives.
     */
    private fun startPhotoPicker(pickerId: PickerId) {
        if (!FranposCamera.isAvailable(activity)) {
            ICAlertDialog.toastMessage(R.string.camera_not_available)
            return
        }

        val cameraIntent: Intent = PhotoPicker.getIntentPhotoPicker()
        if (FranposCamera.hasCameraPermission(activity)) {
            try {
                startActivityForResult(cameraIntent, pickerId.id)
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
        } else {
            // The closure clears itself before launching, so a repeated grant broadcast finds no
            // pending action and is ignored.
            this.pendingRequestAction = {
                this.pendingRequestAction = null
                startActivityForResult(cameraIntent, pickerId.id)
            }
            FranposCamera.requestCameraPermission(activity)
        }
    }

    /**
     * Shows the thumbnail and the clear button and hides the start button. clearImagePicker does
     * the reverse.
     */
    private fun setImagePicker(picker: PhotoPicker, stringUrl: String) {
        picker.roundedCornersImageView.setImageUrl(stringUrl, ImageLoadingManager.getImageLoader())
        picker.roundedCornersImageView.visibility = View.VISIBLE
        picker.startPhotoPickerButton.visibility = View.GONE
        picker.clearPhotoPickerButton.visibility = View.VISIBLE
    }

    private fun showImageDialog(imagePathList: Array<String?>, idx: Int) {
        val viewImagesDialog = ViewImagesDialog()
        // The title is the selected option's toString, which is the customer's full name.
        viewImagesDialog.setTitle(mCustomerItem.value.toString())
        viewImagesDialog.setImages(imagePathList)
        viewImagesDialog.imageIndex = idx
        viewImagesDialog.show(childFragmentManager, "IMAGE_VIEW_DIALOG")
    }

    /**
     * Clearing drops both the bitmap and the path and sets a delete flag. A new photo taken into
     * the slot resets that flag.
     */
    private fun clearImagePicker(picker: PhotoPicker, idx: Int) {
        mImagesList[idx] = null
        mImagesPath[idx] = null
        isImagesDelete[idx] = true
        picker.roundedCornersImageView.visibility = View.GONE
        picker.startPhotoPickerButton.visibility = View.VISIBLE
        picker.clearPhotoPickerButton.visibility = View.GONE
    }
}
