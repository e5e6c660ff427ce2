/*
 * Captures a photo with the system camera app, crops it to a square oval avatar and hands the
 * result to a callback. show() creates a temp JPEG in the app files directory, exposes it through
 * a FileProvider URI and starts the capture from the fragment. The fragment must route its
 * activity results into handleActivityResult, which starts cropping on a successful capture and
 * decodes the cropped image into a Bitmap for the callback. mImageUri links the two steps, so
 * show() must run before the capture result arrives. Static helpers check and request camera
 * permission and choose a camera ID.
 */
package com.velmeren.UI.Shared.Controls;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FranposCamera {

    /**
     * Matched in handleActivityResult to recognise the capture result.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 44;
    public static final int REQUEST_CAMERA_PERMISSION_ID = 144;
    private static final String AUTHORITY = "com.velmeren.beta.provider";
    /**
     * Avatar size in dp, converted to pixels for the crop limits.
     */
    private static final int AVATAR_WIDTH = 100;
    private static final int AVATAR_HEIGHT = 100;
    /**
     * Returned by getAvailableCameraId when no camera can be used.
     */
    public static final int NO_CAMERA = -1;

    protected final CameraCallback mCallback;
    protected final Context mContext;
    protected final Fragment mFragment;

    /**
     * File target prepared by show(); while it is null, capture results are ignored.
     */
    private Uri mImageUri;

    public FranposCamera(Context context, Fragment fragment, CameraCallback callback) {
        mContext = context;
        mFragment = fragment;
        mCallback = callback;
    }

    public void show() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles the capture intent.
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) == null) {
            // cameras are not supported.
            return;
        }

        // create an image file to store the received photo.
        File imageFile = createImageFile();

        if (imageFile == null) {
            // could not create a file to store image.
            return;
        }

        // getUriForFile maps the file to a content URI under AUTHORITY and throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        mImageUri = FileProvider.getUriForFile(mContext, AUTHORITY, imageFile);

        // now we have a target file to put our image to.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // start camera.
        mFragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    private File createImageFile() {
        // create an image file name
        String imageFileName = UUID.randomUUID().toString();
        File storageDir = new File(AssetManager.getFilesDir());

        try {
            File image = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cropping starts on a successful capture result and uses the file prepared in show().
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && mImageUri != null) {
                startCropActivity(mImageUri);
            }
            return;
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (mCallback == null) {
                return;
            }

            // A non-OK result or a missing result ends here, and only the crop library's error
            // code with a result is logged.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode != Activity.RESULT_OK || result == null) {
                if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && result != null) {
                    LogManager.log(result.getError());
                }
                return;
            }

            Uri imageUri = result.getUri();
            if (imageUri == null) {
                return;
            }

            Bitmap bitmap = getBitmapFromUri(imageUri);
            // The callback receives the cropped file's path portion, not the full URI string.
            String uriString = imageUri.getPath();
            mCallback.onPhotoTaken(bitmap, uriString);
        }

        // Only other request codes can reach this with the crop error code, since every crop
        // result either returns early or carries result code OK.
        if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (result == null) {
                return;
            }

            Exception error = result.getError();
            LogManager.log(error);
        }
    }

    public Bitmap getBitmapFromUri(Uri uri) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // A mutable bitmap can be drawn on after decoding; with inJustDecodeBounds false the full
        // pixels are decoded, not just the size.
        options.inMutable = true;
        options.inJustDecodeBounds = false;

        try
        {
            ContentResolver resolver = mContext.getContentResolver();
            InputStream inputStream = resolver.openInputStream(uri);
            // A null stream or an IOException gives the callback a null bitmap.
            if (inputStream == null)
                return null;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            inputStream.close();

            return bitmap;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private void startCropActivity(Uri imageUri) {
        // Crop is a fixed 1:1 oval; requested and minimum result sizes are 100 dp and the crop
        // window can't shrink below 102 dp, each converted by dpToPx.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .setRequestedSize(AssetManager.dpToPx(AVATAR_WIDTH), AssetManager.dpToPx(AVATAR_HEIGHT))
                .setMinCropResultSize(AssetManager.dpToPx(AVATAR_WIDTH), AssetManager.dpToPx(AVATAR_HEIGHT))
                .setMinCropWindowSize(AssetManager.dpToPx(AVATAR_WIDTH + 2), AssetManager.dpToPx(AVATAR_HEIGHT + 2))
                .start(mContext, mFragment);
    }

    public static boolean hasCameraPermission(Activity context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestCameraPermission(Activity context) {
        // The request is dispatched through BroadcastManager under REQUEST_CAMERA_PERMISSION_ID.
        BroadcastManager.requestPermissions(REQUEST_CAMERA_PERMISSION_ID, new String[]{
                Manifest.permission.CAMERA
        }, true);
    }

    public static boolean isAvailable(Activity context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            // Needs both the system feature and at least one camera ID; a null activity or any
            // exception counts as unavailable.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                try {
                    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    return manager.getCameraIdList().length > 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    public static int getAvailableCameraId(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return NO_CAMERA;
        }

        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            // Each branch keeps the last ID seen for its facing; e.g. IDs "0" back and "1" front
            // return 0, and a lone front "1" returns 1.
            int backCameraId = -1;  // prefer back camera
            int frontCameraId = -1; // use front camera, if back camera not available
            int otherCameraId = -1; // another type of camera (it's not front, not back)

            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                // The null check avoids unboxing a null facing; unknown facings fall to
                // otherCameraId.
                if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                    backCameraId = Integer.parseInt(cameraId);
                } else if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                    frontCameraId = Integer.parseInt(cameraId);
                } else {
                    otherCameraId = Integer.parseInt(cameraId);
                }
            }

            if (backCameraId != -1) {
                return backCameraId;
            }

            if (frontCameraId != -1) {
                return frontCameraId;
            }

            // -1 equals NO_CAMERA, so an empty ID list also reports no camera.
            return otherCameraId;  // it also can be -1

        } catch (CameraAccessException e) {
            Log.e("FranposCamera", "CameraAccessException: " + e.getMessage());
            return NO_CAMERA;
        }
    }

    public interface CameraCallback {
        void onPhotoTaken(Bitmap photo, String fileName);
    }
}
