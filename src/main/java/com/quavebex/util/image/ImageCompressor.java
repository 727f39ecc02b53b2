package com.quavebex.util.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap to a file in the destination directory, first scaled down (keeping its aspect
 * ratio) to fit inside maxWidth x maxHeight, then encoded with the chosen format and quality.
 * Defaults: 612 x 816, JPEG, quality 80, the app's cache directory.
 */
public class ImageCompressor {
    private int maxWidth = 612;
    private int maxHeight = 816;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String destinationDirectory;

    public ImageCompressor(Context context) {
        this.destinationDirectory = context.getCacheDir().getPath();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public void setDestinationDirectory(String destinationDirectory) {
        this.destinationDirectory = destinationDirectory;
    }

    /**
     * Creates the directory when missing and replaces any file of the same name.
     */
    public File compressToFile(Bitmap bitmap, String fileName) throws IOException {
        Bitmap scaled = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxWidth || height > maxHeight) {
            float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)), true);
        }
        File directory = new File(destinationDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(compressFormat, quality, out);
            out.flush();
        } finally {
            out.close();
        }
        return file;
    }
}
