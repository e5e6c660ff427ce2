// Stand-in for Android-Image-Cropper's CropImage (ArthurHub/theartofdev; no registry serves it). The
// library opens a cropping screen; this stand-in crops at once: the largest centred area of the
// asked aspect ratio, scaled to the requested size, masked to an oval for CropShape.OVAL, written as
// a PNG to the cache dir and delivered to the fragment's onActivityResult under
// CROP_IMAGE_ACTIVITY_REQUEST_CODE (or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * setGuidelines and setMinCropWindowSize are accepted and ignored, since no cropping window is
 * shown. The result reaches onActivityResult before start returns, unlike the library, which
 * answers later from its own activity.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    private static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }

    public static final class ActivityBuilder {
        private final Uri mUri;
        private CropImageView.CropShape mCropShape = CropImageView.CropShape.RECTANGLE;
        private boolean mFixAspectRatio;
        private int mAspectX = 1;
        private int mAspectY = 1;
        private int mRequestedWidth;
        private int mRequestedHeight;
        private int mMinResultWidth;
        private int mMinResultHeight;

        ActivityBuilder(Uri uri) {
            mUri = uri;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            mCropShape = cropShape;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mAspectX = aspectRatioX;
            mAspectY = aspectRatioY;
            mFixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            mRequestedWidth = reqWidth;
            mRequestedHeight = reqHeight;
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            mMinResultWidth = minCropResultWidth;
            mMinResultHeight = minCropResultHeight;
            return this;
        }

        public ActivityBuilder setMinCropWindowSize(int minCropWindowWidth, int minCropWindowHeight) {
            return this;
        }

        public void start(Context context, Fragment fragment) {
            Intent result = new Intent();
            int resultCode;
            try {
                result.setData(Uri.fromFile(crop(context)));
                resultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                result.putExtra(CROP_IMAGE_EXTRA_ERROR, e);
                resultCode = CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
            }
            fragment.onActivityResult(CROP_IMAGE_ACTIVITY_REQUEST_CODE, resultCode, result);
        }

        private File crop(Context context) throws IOException {
            Bitmap source;
            try (InputStream in = context.getContentResolver().openInputStream(mUri)) {
                source = in == null ? null : BitmapFactory.decodeStream(in);
            }
            if (source == null) {
                throw new IOException("Failed to load the image " + mUri);
            }

            int width = source.getWidth();
            int height = source.getHeight();
            if (mFixAspectRatio && mAspectX > 0 && mAspectY > 0) {
                // For a 400x300 source at 1:1, 400*1 > 300*1, so width becomes 300; left is then
                // (400-300)/2 = 50 and top is 0.
                if (width * mAspectY > height * mAspectX) {
                    width = height * mAspectX / mAspectY;
                } else {
                    height = width * mAspectY / mAspectX;
                }
            }
            if (width < mMinResultWidth || height < mMinResultHeight) {
                throw new IOException("The cropped image is smaller than " + mMinResultWidth + "x" + mMinResultHeight);
            }
            int left = (source.getWidth() - width) / 2;
            int top = (source.getHeight() - height) / 2;

            int outWidth = mRequestedWidth > 0 ? mRequestedWidth : width;
            int outHeight = mRequestedHeight > 0 ? mRequestedHeight : height;
            Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Rect dest = new Rect(0, 0, outWidth, outHeight);
            if (mCropShape == CropImageView.CropShape.OVAL) {
                canvas.drawOval(new RectF(dest), paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(source, new Rect(left, top, left + width, top + height), dest, paint);

            File file = File.createTempFile("cropped", ".png", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                output.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        }
    }
}
