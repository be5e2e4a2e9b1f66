// Stand-in for Android Image Cropper CropImageView (not served by any registry): holds the guidelines enum only.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
