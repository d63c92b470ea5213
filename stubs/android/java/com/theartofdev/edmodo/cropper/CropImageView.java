// Stand-in for Android-Image-Cropper's CropImageView: only its Guidelines option is used (the crop screen is
// CropImageActivity).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
