/*
 * Each constant names a media folder, and getValue builds its directory as base path + "/" +
 * folder + "/". The base is chosen when each constant is created: the app files dir on API 29+, or
 * the external storage root before that. When storage is not mounted it stays empty, giving a
 * relative path. setBasePath replaces the base for that one constant only.
 */
package com.quavebex.encuestasV2;

import android.os.Build;
import android.os.Environment;

import com.quavebex.corp.orders.appPedidos;

public enum MediaType {
    Image("QuaveBex/Pictures/Formularios"),
    Audio("QuaveBex/Audio/Formularios"),
    Video("QuaveBex/Video/Formularios"),
    Attachment("MSCAttachment");

    MediaType(String path) {
        if (FileManager.isExternalStorageMounted()) {
            if (Build.VERSION.SDK_INT >= 29) {
                basePath = appPedidos.instance.getFilesDir().getAbsolutePath();
            }
            else {
                basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        this.folder = path;
    }

    private final String folder;
    private String basePath = "";

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getValue() {
        return PollUtils.join(new String[]{basePath, "/", folder, "/"});
    }
}
