package com.quadazo.pecansquarelifeapp.imagepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.quadazo.pecansquarelifeapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Offers the camera or the gallery for a profile photo and turns the result into a Bitmap and a
 * file in the app's cache, handed to the OnGetBitmapListener.
 */
public class ImagePickerSetting {

    private static final String TAG = "ImagePickerSetting";
    /**
     * onActivityResult reacts only to these two codes, and any other code produces no callback.
     */
    public static final int GALLERY_REQUEST = 123;
    public static final int CAMERA_REQUEST = 456;

    public interface OnGetBitmapListener {
        void onGetBitmap(Bitmap bitmap, String filePath);
    }

    private final Activity activity;
    private final ImagePickerInterfaceSetting imagePickerInterface;
    private OnGetBitmapListener onGetBitmapListener;

    public ImagePickerSetting(Activity activity, ImagePickerInterfaceSetting imagePickerInterface) {
        this.activity = activity;
        this.imagePickerInterface = imagePickerInterface;
    }

    public void setOnGetBitmapListener(OnGetBitmapListener onGetBitmapListener) {
        this.onGetBitmapListener = onGetBitmapListener;
    }

    /**
     * Asks camera or gallery; the screen starts the chosen intent through the interface.
     */
    public void createImageChooser() {
        String[] items = {activity.getString(R.string.take_photo), activity.getString(R.string.choose_from_gallery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_photo)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the first item, take_photo. Any other index opens the gallery.
                    if (which == 0) {
                        imagePickerInterface.handleCamera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        imagePickerInterface.handleGallery(intent);
                    }
                })
                .show();
    }

    /**
     * The camera returns its picture in the "data" extra; the gallery returns the Uri of the
     * picked image. Either is saved to a cache file and reported with its path.
     */
    public void onActivityResult(int requestCode, Uri uri, Intent data) {
        try {
            // Each result gets a fresh name, so a path already handed to the listener is not
            // overwritten by the next pick.
            File file = new File(activity.getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpg");
            Bitmap bitmap = null;
            if (requestCode == CAMERA_REQUEST && data != null && data.getExtras() != null) {
                // Without EXTRA_OUTPUT the camera intent returns only a small bitmap in this
                // extra.
                bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
            } else if (requestCode == GALLERY_REQUEST && uri != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    // The picked content is copied into the cache file first and then decoded from
                    // that file.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // Null when the copied bytes are not an image, and the listener is then not
                // called.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (bitmap != null) {
                onGetBitmapListener.onGetBitmap(bitmap, file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "onActivityResult: " + e.getMessage());
        }
    }
}
