/*
 * Turns an image behind a content Uri into a 256-pixel square JPEG. squareJpeg opens the Uri three
 * times: once to read only the bounds, once to decode a down-sampled bitmap, and once to read the
 * EXIF orientation. centreSquare then crops, rotates and scales the bitmap, and encode compresses
 * it. Any exception along the way makes squareJpeg return null.
 */
package com.renvero.remotecontrol.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import androidx.exifinterface.media.ExifInterface;
import kotlin.io.CloseableKt;

public final class ProfileImages {

    public static final int $stable = 0;
    public static final ProfileImages INSTANCE = new ProfileImages();
    public static final int SIZE = 256;

    private ProfileImages() {
    }

    public final byte[] squareJpeg(Context context, Uri uri) {
        context.getClass();
        uri.getClass();
        try {
            int sampleSize = 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream first = context.getContentResolver().openInputStream(uri);
            if (first != null) {
                try {
                    BitmapFactory.decodeStream(first, null, opts);
                } catch (Throwable t) {
                    // closes the stream while keeping the original failure
                    CloseableKt.closeFinally(first, t);
                    throw t;
                }
                first.close();
            }
            // Doubles the sample size while the shorter side would still be at least SIZE after
            // halving again, so the decoded image is never smaller than the target. For 4000x3000,
            // the checks 3000/2, 3000/4 and 3000/8 pass (1500, 750, 375), but 3000/16 = 187 fails,
            // so sampleSize ends at 8.
            while (Math.min(opts.outWidth, opts.outHeight) / (sampleSize * 2) >= SIZE) {
                sampleSize *= 2;
            }
            InputStream second = context.getContentResolver().openInputStream(uri);
            Bitmap raw = null;
            if (second != null) {
                try {
                    BitmapFactory.Options sampled = new BitmapFactory.Options();
                    sampled.inSampleSize = sampleSize;
                    raw = BitmapFactory.decodeStream(second, null, sampled);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(second, t);
                    throw t;
                }
                second.close();
            }
            int orientation = 0;
            InputStream third = context.getContentResolver().openInputStream(uri);
            if (third != null) {
                try {
                    orientation = rotationOf(new ExifInterface(third));
                } catch (Throwable t) {
                    CloseableKt.closeFinally(third, t);
                    throw t;
                }
                third.close();
            }
            byte[] jpeg = null;
            // A null decode, for example when the second stream could not be opened, yields null
            // rather than an image.
            if (raw != null) {
                jpeg = encode(centreSquare(raw, orientation));
            }
            return jpeg;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Crops the centred square whose side is min(width, height), then rotates it by degrees and
     * scales it to SIZE in one filtered createBitmap call. For a 500x375 bitmap the edge is 375,
     * the crop starts at x 62 and y 0, and the scale is 256/375 ≈ 0.683.
     */
    private final Bitmap centreSquare(Bitmap src, int degrees) {
        int edge = Math.min(src.getWidth(), src.getHeight());
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degrees);
        float scale = ((float) SIZE) / ((float) edge);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src,
                (src.getWidth() - edge) / 2,
                (src.getHeight() - edge) / 2,
                edge,
                edge,
                matrix,
                true);
    }

    private final byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses quality 88 of 100, and the whole JPEG is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
        return out.toByteArray();
    }

    /**
     * Maps the EXIF orientation tag to degrees of rotation. A missing or non-numeric tag, the
     * normal orientation, and the mirrored or transposed orientations all give 0.
     */
    private final int rotationOf(ExifInterface exif) {
        String tag = exif.getAttribute("Orientation");
        int orientation;
        if (tag != null) {
            try {
                orientation = Integer.parseInt(tag);
            } catch (NumberFormatException e) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
        } else {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        int deg = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            deg = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            deg = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            deg = 270;
        }
        return deg;
    }
}
