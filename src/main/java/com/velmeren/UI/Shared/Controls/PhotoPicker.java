/*
 * Provides a layout with a rounded photo preview and two glyph buttons, plus static helpers that
 * take a camera photo and post-process it. getIntentPhotoPicker creates a target file and a
 * FileProvider URI for it, then returns a capture intent that writes there.
 * getResizeBitmapWithDate reads that file back, rotates it by its EXIF orientation, clamps it to
 * 800x600, stamps the current date and time in the top-right corner and saves it over the
 * original. Context, URI, path and picker id are static and shared by every picker: construct one
 * first, and build the intent before processing the result.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class PhotoPicker extends LinearLayout {
    /**
     * Must match a FileProvider authority configured for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.velmeren.beta.provider";
    /**
     * Bounds handed to clampBitmapSize for the saved photo.
     */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 600;

    /**
     * Prepended to the random name without a separator, so files are named Photos<uuid>.jpg
     * directly in the files folder.
     */
    private static final String PHOTOS = "Photos";
    /**
     * Set by the most recently constructed picker and used by the static helpers to build and open
     * the URI.
     */
    static Context context;
    private Bitmap image;

    /**
     * Set when the intent is built and read during processing: the image is decoded through the
     * URI, while EXIF is read and output written through the path.
     */
    private static Uri photoUri;
    private static String photoPath;
    private String imagePath;
    private boolean isImageDelete;
    /**
     * Static, so setPickerId on any instance changes the value every instance returns.
     */
    private static int pickerId;
    private ViewGroup paddingLayout;
    private final MaterialGlyphButton clearPhotoPickerButton;
    private final MaterialGlyphButton startPhotoPickerButton;
    private final RoundedCornersImageView roundedCornersImageView;

    public int getPickerId() {
        return pickerId;
    }

    public void setPickerId(int pickerId) {
        PhotoPicker.pickerId = pickerId;
    }

    public ViewGroup getPaddingLayout() {
        return paddingLayout;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        PhotoPicker.photoUri = photoUri;
    }

    public static String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        PhotoPicker.photoPath = photoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean isImageDelete() {
        return isImageDelete;
    }

    public void setImageDelete(boolean imageDelete) {
        isImageDelete = imageDelete;
    }

    public Button getClearPhotoPickerButton() {
        return clearPhotoPickerButton;
    }

    public MaterialGlyphButton getStartPhotoPickerButton() {
        return startPhotoPickerButton;
    }

    public RoundedCornersImageView getRoundedCornersImageView() {
        return roundedCornersImageView;
    }

    public PhotoPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        PhotoPicker.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated children are attached to this layout, so the findViewById calls below find
        // them within it.
        inflater.inflate(R.layout.photo_picker, this, true);

        this.paddingLayout = findViewById(R.id.padding_layout);
        this.clearPhotoPickerButton = findViewById(R.id.clearButton);
        this.startPhotoPickerButton = findViewById(R.id.materialGlyphButton);
        this.roundedCornersImageView = findViewById(R.id.networkImageView);
        this.roundedCornersImageView.setCornerRadius(AssetManager.dpToPx(18));
    }

    public static Intent getIntentPhotoPicker(){
        // Cleared first so a failed URI build leaves no URI from an earlier capture.
        photoUri = null;

        String photoFileName = UUID.randomUUID().toString();
        File photoFile = new File(AssetManager.getFilesDir(), PHOTOS + photoFileName  + ".jpg");
        if (photoFile.exists()) {
            photoFile.delete();
        }else{
            // Creates the files folder if needed so the camera app has somewhere to write.
            photoFile.getParentFile().mkdirs();
            photoPath = photoFile.getPath();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = FileProvider.getUriForFile(context, AUTHORITY, photoFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Gives the camera app write access to the content URI for this capture.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return takePictureIntent;
    }

    public static Bitmap getResizeBitmapWithDate() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas drawing below needs a mutable bitmap.
        options.inMutable = true;
        options.inJustDecodeBounds = false;

        Bitmap photoBitmap = null;
        try {
            // An IOException while opening or closing the descriptor is swallowed and ends in a
            // null return. Errors from EXIF reading or from saving below propagate to the caller.
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(photoUri, "r");
            if (parcelFileDescriptor != null) {
                photoBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(),null,options);
                parcelFileDescriptor.close();
            }
        } catch (IOException ignore) {}

        if(photoBitmap == null) return null;

        // Rotation runs before clamping, so the size limits apply to the upright image.
        photoBitmap = rotateImageIfRequired(photoBitmap);
        photoBitmap = AssetManager.clampBitmapSize(photoBitmap, MAX_WIDTH, MAX_HEIGHT);

        // The stamp combines numeric date, year and time, formatted by the localization helper.
        String photoDate = LocalizationManager.formatDate(new Date(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE  | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);

        Canvas canvas = new Canvas(photoBitmap);
        Paint mTextFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextFillPaint.setTextAlign(Paint.Align.RIGHT);
        mTextFillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextFillPaint.setColor(Color.WHITE);
        mTextFillPaint.setTextSize(AssetManager.dpToPx(24));

        Paint mTextBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextBorderPaint.setTextAlign(Paint.Align.RIGHT);
        mTextBorderPaint.setStyle(Paint.Style.STROKE);
        mTextBorderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextBorderPaint.setStrokeWidth(AssetManager.dpToPx(2));
        mTextBorderPaint.setColor(Color.BLACK);
        mTextBorderPaint.setTextSize(AssetManager.dpToPx(24));

        // The black stroke is drawn first and the white fill on top of it, giving outlined text.
        // Both are right-aligned, with the right edge dpToPx(30) in from the bitmap's right side
        // and the baseline dpToPx(30) from the top.
        if (photoDate != null) {
            canvas.drawText(photoDate, photoBitmap.getWidth() - AssetManager.dpToPx(30), AssetManager.dpToPx(30), mTextBorderPaint);
            canvas.drawText(photoDate, photoBitmap.getWidth() - AssetManager.dpToPx(30), AssetManager.dpToPx(30), mTextFillPaint);
        }

        // Overwrites the capture file with the stamped image at quality 100. Bitmap.compress
        // writes no EXIF, so the saved file no longer carries an orientation tag.
        File photoFile = new File(photoPath);
        OutputStream fos = new FileOutputStream(photoFile);
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        return photoBitmap;
    }

    private static Bitmap rotateImageIfRequired(Bitmap img) throws IOException {
        // Reads EXIF from the path, which must name the same file as photoUri. Flipped and
        // transposed orientations fall to default and return the bitmap unchanged.
        ExifInterface ei = new ExifInterface(photoPath);

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90f);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180f);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270f);
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, Float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Positive degrees turn clockwise on screen, so a 4000x3000 image rotated by 90 becomes
        // 3000x4000. The source is recycled afterwards, so callers may use only the returned
        // bitmap.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }
}
