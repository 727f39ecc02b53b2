package com.quavebex.util.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.quavebex.util.MscUtils;

import java.io.File;

import timber.log.Timber;

/**
 * Takes one photo for MscUtils.openCamera: the device camera writes a temporary file in the cache,
 * which is then scaled and compressed (quality from cam_quality_imagen, see ImageQuality) into
 * mscPollMultimediaPath + mscPollMultimediaFilename. Returns RESULT_OK once that file is written,
 * RESULT_CANCELED when the user backs out, no camera app exists or the photo can't be read.
 */
public class CameraActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    private String path;
    private String fileName;
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        path = extras != null ? extras.getString("mscPollMultimediaPath") : null;
        fileName = extras != null ? extras.getString("mscPollMultimediaFilename") : null;
        tempFile = new File(getCacheDir(), "camera_" + fileName);
        // After a recreation the capture is already running; its result arrives here again.
        if (savedInstanceState != null) {
            return;
        }
        if (path == null || fileName == null) {
            finishWith(RESULT_CANCELED);
            return;
        }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri output = FileProvider.getUriForFile(this, getPackageName(), tempFile);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (capture.resolveActivity(getPackageManager()) == null) {
                finishWith(RESULT_CANCELED);
                return;
            }
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (Exception e) {
            Timber.e(e);
            finishWith(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        int result = RESULT_CANCELED;
        if (resultCode == RESULT_OK) {
            Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());
            if (photo != null && new MscUtils().compressImage(this, photo, path, fileName) != null) {
                result = RESULT_OK;
            }
        }
        tempFile.delete();
        finishWith(result);
    }

    private void finishWith(int result) {
        setResult(result);
        finish();
    }
}
