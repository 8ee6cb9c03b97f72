package com.quadazo.pecansquarelifeapp.imagepicker;

import android.content.Intent;

import java.util.List;

/**
 * Implemented by the screen that shows ImagePickerSetting: it starts the picker's intents for a
 * result (camera with CAMERA_REQUEST, gallery with GALLERY_REQUEST) and passes the result back to
 * ImagePickerSetting.onActivityResult.
 */
public interface ImagePickerInterfaceSetting {

    /**
     * Must start the intent with CAMERA_REQUEST, since ImagePickerSetting ignores results under
     * other codes.
     */
    void handleCamera(Intent takePictureIntent);

    void handleGallery(Intent galleryPickerIntent);

    void onPermissionsGranted(int requestCode, List<String> perms);
}
