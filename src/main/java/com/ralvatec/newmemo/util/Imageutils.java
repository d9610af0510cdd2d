/*
 * The host activity or fragment calls launchCamera or launchGallery. It must then forward its
 * permission and activity results to request_permission_result and onActivityResult. The camera
 * path first asks for the camera permission and starts again once it is granted, then hands the
 * camera app a FileProvider Uri to write into. A successful result is passed, tagged camera or
 * gallery, to the host cast to ImageAttachmentListener.
 */
package com.ralvatec.newmemo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Takes a picture with the camera or picks one from the gallery and hands its Uri to the
 * ImageAttachmentListener (the fragment when isFragment, else the activity).
 */
public class Imageutils {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int PERMISSION_CAMERA = 3;
    /**
     * Used as the Context even when isFragment is true, so it must never be null.
     */
    private final Activity activity;
    private final Fragment fragment;
    private final boolean isFragment;
    private Uri cameraUri;

    public interface ImageAttachmentListener {
        void image_attachment(String from, Uri uri);
    }

    public Imageutils(Activity activity, Fragment fragment, boolean isFragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.isFragment = isFragment;
    }

    public boolean isDeviceSupportCamera() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void launchCamera() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (isFragment) fragment.requestPermissions(permissions, PERMISSION_CAMERA);
            else ActivityCompat.requestPermissions(activity, permissions, PERMISSION_CAMERA);
            return;
        }
        File file = new File(activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // Kept in a field because the camera app writes to this Uri and its result need not carry
        // it. The authority must match a FileProvider declared with paths covering the cache dir;
        // otherwise getUriForFile throws IllegalArgumentException.
        cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Lets the camera app write to the output Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_CAMERA);
    }

    public void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        start(intent, REQUEST_GALLERY);
    }

    private void start(Intent intent, int requestCode) {
        if (isFragment) fragment.startActivityForResult(intent, requestCode);
        else activity.startActivityForResult(intent, requestCode);
    }

    public void request_permission_result(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request does nothing. A grant re-enters launchCamera, which now
        // finds the permission and starts the camera.
        if (requestCode == PERMISSION_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        // Throws ClassCastException when the host does not implement ImageAttachmentListener.
        ImageAttachmentListener listener = (ImageAttachmentListener) (isFragment ? fragment : activity);
        if (requestCode == REQUEST_CAMERA && cameraUri != null) {
            listener.image_attachment("camera", cameraUri);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            listener.image_attachment("gallery", data.getData());
        }
    }
}
