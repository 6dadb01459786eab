/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper, not served):
 * only its output size options.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /** How the crop is scaled to the requested output size. */
    public enum RequestSizeOptions {
        NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT
    }
}
