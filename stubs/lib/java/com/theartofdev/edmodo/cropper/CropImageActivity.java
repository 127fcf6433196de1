// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (the Android Image Cropper library's
// crop screen, not served by the registry). It shows nothing: it crops the largest centred
// rectangle of the asked ratio out of the source picture, writes it as a JPEG in the cache
// directory and returns its file Uri (RESULT_OK), or the exception
// (CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Started by CropImage.ActivityBuilder.start; finishes at once with the cropped picture. */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent reply = new Intent();
        try {
            Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
            File cropped = crop(source,
                    request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            reply.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(cropped));
            setResult(RESULT_OK, reply);
        } catch (Exception e) {
            reply.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, reply);
        }
        finish();
    }

    /** Crops source to aspectX:aspectY (the whole picture when no ratio was asked) into a new cache file. */
    private File crop(Uri source, int aspectX, int aspectY) throws IOException {
        Bitmap picture;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        }
        if (picture == null) {
            throw new IOException("cannot decode a picture from " + source);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = width;
            aspectY = height;
        }
        // The largest rectangle of the ratio that fits: full height if the picture is wider, else full width.
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectY > (long) height * aspectX) {
            cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
        } else {
            cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
        }
        Bitmap result = Bitmap.createBitmap(picture,
                (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
