// Stand-in for Android-Image-Cropper's CropImageView (ArthurHub/theartofdev; no registry serves it):
// only the option enums the app passes to CropImage.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private CropImageView() {
    }
}
