/*
 * Loads a photo from a path and returns it as a base64 JPEG inside a PhoneResults success map. It
 * first reads only the bounds to pick a power-of-two sample size, then decodes at that reduced
 * size. It applies the EXIF orientation, scales down so the width fits maxSize and the height fits
 * 2560, and compresses at a clamped quality. A missing or unreadable file yields an error result
 * instead of an exception. Each intermediate bitmap is recycled once its replacement exists.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import app.text.MathUtil;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class PhotoEncoder implements Function0 {
    public final String path;
    public final int maxSize;
    public final int quality;

    public PhotoEncoder(int maxSize, int quality, String path) {
        this.path = path;
        this.maxSize = maxSize;
        this.quality = quality;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        String str = this.path;
        if (!new File(str).isFile()) {
            return PhoneResults.errorResult("The photo file is missing.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels. A size of zero or less means the file could not be parsed as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return PhoneResults.errorResult("That photo couldn't be read.");
        }
        // Largest power-of-two sample size that keeps the long side at or above maxSize
        int sampleSize = 1;
        // Example: a 4000x3000 photo with maxSize 1024. 4000/2=2000 is at least 1024, so
        // sampleSize becomes 2. Then 4000/4=1000 is below 1024, so the loop stops and the decode
        // is about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= this.maxSize) {
            sampleSize *= 2;
        }
        // A fresh Options object leaves inJustDecodeBounds off, so this decode really loads the
        // pixels.
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = sampleSize;
        Bitmap decodeFile = BitmapFactory.decodeFile(str, options2);
        if (decodeFile == null) {
            return PhoneResults.errorResult("That photo couldn't be read.");
        }
        int orientation = 1;
        try {
            // If EXIF cannot be read, orientation stays 1, the upright value.
            orientation = new ExifInterface(str).getAttributeInt("Orientation", 1);
        } catch (Exception unused) {
        }
        Matrix matrix = new Matrix();
        // Apply the EXIF orientation; orientation 1 or unknown values leave the bitmap as it is
        rotate:
        {
            // These are the EXIF orientation tag values: 6 and 8 are quarter turns, 3 is a half
            // turn, and 2, 4, 5 and 7 add a mirror.
            switch (orientation) {
                case 2:
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case 3:
                    matrix.postRotate(180.0f);
                    break;
                case 4:
                    matrix.postScale(1.0f, -1.0f);
                    break;
                case 5:
                    matrix.postRotate(90.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case 6:
                    matrix.postRotate(90.0f);
                    break;
                case 7:
                    matrix.postRotate(270.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case 8:
                    matrix.postRotate(270.0f);
                    break;
                default:
                    break rotate;
            }
            Bitmap createBitmap = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // new bitmap was made.
            if (createBitmap != decodeFile) {
                decodeFile.recycle();
                decodeFile = createBitmap;
            }
        }
        // Width is capped at maxSize and height at 2560, and using the smaller ratio keeps the
        // aspect. The cap at 1.0 prevents upscaling, and max(1, …) prevents a zero dimension.
        // Example: 2000x1500 with maxSize 1024 gives min(0.512, 1.707, 1)=0.512, which yields
        // 1024x768.
        if (decodeFile.getWidth() > this.maxSize || decodeFile.getHeight() > 2560) {
            float min = Math.min(Math.min((float) this.maxSize / decodeFile.getWidth(), 2560.0f / decodeFile.getHeight()), 1.0f);
            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(decodeFile, Math.max(1, (int) (decodeFile.getWidth() * min)), Math.max(1, (int) (decodeFile.getHeight() * min)), true);
            Intrinsics.checkNotNullExpressionValue(createScaledBitmap, "createScaledBitmap(...)");
            if (createScaledBitmap != decodeFile) {
                decodeFile.recycle();
                decodeFile = createScaledBitmap;
            }
        }
        Pair[] pairArr = new Pair[4];
        // The size is read before the bitmap is recycled, so the result reports the dimensions
        // that were actually encoded.
        int width = decodeFile.getWidth();
        int height = decodeFile.getHeight();
        // 262144 is only the starting buffer capacity; the stream grows if the JPEG is larger.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(262144);
        // The quality handed to the encoder goes through MathUtil.clamp with bounds 30 and 95.
        decodeFile.compress(Bitmap.CompressFormat.JPEG, MathUtil.clamp(this.quality, 30, 95), byteArrayOutputStream);
        // NO_WRAP produces one unbroken line with no newline characters.
        String encodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
        decodeFile.recycle();
        pairArr[0] = new Pair("image_base64", encodeToString);
        pairArr[1] = new Pair("format", "jpeg");
        pairArr[2] = new Pair("width", Integer.valueOf(width));
        pairArr[3] = new Pair("height", Integer.valueOf(height));
        return PhoneResults.successResult("Photo ready.", pairArr);
    }
}
