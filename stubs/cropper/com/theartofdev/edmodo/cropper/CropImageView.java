// Stand-in for the Android Image Cropper library, written for this project: only the Guidelines option.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {}

    public enum Guidelines { OFF, ON_TOUCH, ON }
}
