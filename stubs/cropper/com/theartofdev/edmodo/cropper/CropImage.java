// Stand-in for the Android Image Cropper library, written for this project: starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Starts CropImageActivity with the builder's settings as separate intent extras, and turns the
 * returned intent back into an ActivityResult that holds only an output URI and an error. Unlike
 * the library, whose ActivityResult also carries the original URI, crop rectangle, crop points,
 * rotation and sample size, this stub's result keeps just those two fields.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_PADDING = "CROP_IMAGE_EXTRA_PADDING_RATIO";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
    static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {}

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        data.setExtrasClassLoader(ActivityResult.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    /**
     * Largest rectangle of aspect aspectX:aspectY that fits a w x h image, centred.
     * A non-positive aspect value means no constraint: the whole image.
     */
    public static Rect centredCropRect(int w, int h, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0 || w <= 0 || h <= 0) return new Rect(0, 0, Math.max(w, 0), Math.max(h, 0));
        int cw, ch;
        if ((long) w * aspectY <= (long) h * aspectX) { // width is the limit
            cw = w;
            ch = (int) Math.min(h, Math.max(1, Math.round((double) w * aspectY / aspectX)));
        } else {                                       // height is the limit
            ch = h;
            cw = (int) Math.min(w, Math.max(1, Math.round((double) h * aspectX / aspectY)));
        }
        int left = (w - cw) / 2, top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private float paddingRatio = 0.1f;
        private int aspectX = 1, aspectY = 1;
        private boolean fixAspectRatio;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

        private ActivityBuilder(Uri source) { this.source = source; }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) { paddingRatio = ratio; return this; }
        public ActivityBuilder setAspectRatio(int x, int y) { aspectX = x; aspectY = y; return this; }
        public ActivityBuilder setFixAspectRatio(boolean fix) { fixAspectRatio = fix; return this; }
        public ActivityBuilder setGuidelines(CropImageView.Guidelines g) { guidelines = g; return this; }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_PADDING, paddingRatio)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIX_ASPECT, fixAspectRatio)
                    .putExtra(EXTRA_GUIDELINES, guidelines == null ? null : guidelines.name());
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult implements Parcelable {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) { this.uri = uri; this.error = error; }

        public Uri getUri() { return uri; }
        public Exception getError() { return error; }

        @Override public int describeContents() { return 0; }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override public ActivityResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                return new ActivityResult(uri, (Exception) in.readSerializable());
            }
            @Override public ActivityResult[] newArray(int size) { return new ActivityResult[size]; }
        };
    }
}
