/*
 * Renders a ScrollView's content into a full-height bitmap, saves it as a JPEG and also inserts it
 * into the media store. It then either shares that JPEG or wraps it in a single-page PDF and
 * shares the PDF through a chooser. On Android Q and later, images go into external_files under
 * the app files directory, which each capture empties first, PDFs go into the files directory
 * itself, and sharing uses FileProvider URIs. Earlier versions write to the external storage root
 * and share file URIs. The PDF is read back from the JPEG, so a capture must succeed first.
 */
package app.export;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.MscUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles screenshot capture and PDF export for reports.
 */
public final class ScreenshotExporter {

    // ====== View screenshot ======
    private static boolean captureScreenshot(Activity activity, int scrollViewId, String outputFileNameWithoutExtension) {

        // Clear previously exported files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final File dir = new File(appPedidos.instance.getFilesDir(), "external_files");

                // dir.list() is null when the folder does not exist yet, so the loop then runs
                // over an empty array; only entries directly inside are deleted.
                for (final String fileName : dir.list() != null ? dir.list() : new String[0]) {
                    final File file = new File(dir, fileName);
                    file.delete();
                }
            }
        }

        // Creamos carpeta
        MscUtils.createFolder("external_files");

        boolean result = false;

        View v = activity.findViewById(scrollViewId);
        // The scroll child's height is the full content height, not just the visible part; the
        // width is the display width. A ScrollView with no child throws here.
        int totalHeight = ((ScrollView) activity.findViewById(scrollViewId)).getChildAt(0).getHeight();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Four bytes per pixel, so 1080 by 5000 pixels takes 21,600,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // Filling the background first, or white, gives pixels the view leaves transparent a
        // colour before saving as JPEG, which has no alpha.
        Drawable background = v.getBackground();
        if (background != null) {
            background.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile(outputFileNameWithoutExtension));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // If this insert throws, the catch below leaves result false even though the JPEG file
            // was already written.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Screen", "screen");
            result = true;
        } catch (FileNotFoundException e) {
            Timber.e(e);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
        return result;
    }

    /**
     * Create a screenshot and a PDF
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void exportPdf(Activity activity, int scrollViewId, String outputFileNameWithoutExtension, int pdfIntentResultCode) {

        // Creamos carpeta
        MscUtils.createFolder("external_files");

        boolean error = false;
        Image image = null;

        // A failed capture skips both the PDF and sharing.
        if (!captureScreenshot(activity, scrollViewId, outputFileNameWithoutExtension)) {
            error = true;
            Timber.w("Unable to take image screenshot");
        } else {
            FileOutputStream pdfOut = null;
            try {
                image = Image.getInstance(imageFile(outputFileNameWithoutExtension).toString());
                // The page is exactly the image's size, so the image fills one page.
                Rectangle pageSize = new Rectangle(0, 0, image.getScaledWidth(), image.getScaledHeight());

                Document document = new Document(pageSize);
                pdfOut = new FileOutputStream(buildFile(outputFileNameWithoutExtension, "pdf"));
                // The writer must be attached before open() so content added afterwards goes into
                // pdfOut.
                PdfWriter.getInstance(document, pdfOut);
                // Abrimos el documento
                document.open();

                image.setAlignment(5);
                document.add((Element) image);
                // close() finishes the PDF; if an earlier step throws, it is skipped and only the
                // stream is closed in finally.
                document.close();
            } catch (BadElementException e) {
                error = true;
                Timber.e(e);
            } catch (IOException e) {
                error = true;
                Timber.e(e);
            } catch (DocumentException e) {
                error = true;
                Timber.e(e);
            } finally {
                if (pdfOut != null) {
                    try {
                        pdfOut.close();
                    } catch (IOException e) {
                        Timber.e(e);
                    }
                }
            }
        }

        if (!error) {
            // An empty VmPolicy turns off StrictMode VM checks, including the one that rejects
            // file URIs leaving the app.
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(vmPolicy);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The authority is the package name, so a FileProvider must be declared under that
                // authority with a path covering this file.
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getOpPackageName(), buildFile(outputFileNameWithoutExtension, "pdf"));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                Uri uri = Uri.fromFile(buildFile(outputFileNameWithoutExtension, "pdf"));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            // The outcome reaches the activity's onActivityResult with pdfIntentResultCode as the
            // request code.
            activity.startActivityForResult(Intent.createChooser(intent, "Compartir PDF"), pdfIntentResultCode);
        }
    }

    // Share an image (report) with other application
    public static void shareImage(Activity activity, int scrollViewId, String outputFileNameWithoutExtension, int imageIntentResultCode) {
        // Same sharing path as exportPdf but for the JPEG; if capture fails, the user gets a toast
        // instead of a chooser.
        if (captureScreenshot(activity, scrollViewId, outputFileNameWithoutExtension)) {
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(vmPolicy);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getOpPackageName(), imageFile(outputFileNameWithoutExtension));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                Uri uri = Uri.fromFile(imageFile(outputFileNameWithoutExtension));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            activity.startActivityForResult(Intent.createChooser(intent, "Compartir Imagen"), imageIntentResultCode);
        } else {
            Toast.makeText(activity, "Ocurrió un error al compartir imagen", Toast.LENGTH_LONG).show();
        }
    }

    // ================= INTERNALS =================
    @SuppressLint("NewApi")
    static File buildFile(String outputFileNameWithoutExtension, String extension) {
        // Q and later use the files directory root; earlier versions use the external storage
        // root.
        final String folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? appPedidos.instance.getFilesDir().getAbsolutePath() : Environment.getExternalStorageDirectory().toString();
        return new File(folder, buildFileName(outputFileNameWithoutExtension, extension));
    }

    @SuppressLint("NewApi")
    private static File imageFile(String outputFileNameWithoutExtension) {
        // Q and later use external_files inside the files directory, the same folder
        // captureScreenshot empties before each capture.
        final String folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? appPedidos.instance.getFilesDir().getAbsolutePath() + "/" + "external_files" : Environment.getExternalStorageDirectory().toString();
        return new File(folder, buildFileName(outputFileNameWithoutExtension, "jpg"));
    }

    /**
     * Builds the file name, truncating names longer than 96 characters.
     */
    private static String buildFileName(String outputFileNameWithoutExtension, String extension) {
        final String maxFileNameWithoutExtension;
        // A null name becomes "report." plus the extension.
        if (outputFileNameWithoutExtension == null) {
            return "report." + extension;
        } else {
            maxFileNameWithoutExtension = outputFileNameWithoutExtension + "." + extension;
        }

        if (maxFileNameWithoutExtension.length() <= 96) {
            return maxFileNameWithoutExtension;
        } else {
            // Truncates the base so base, dot and extension total exactly 96 characters; a
            // 100-character base with "pdf" keeps 92.
            String name = outputFileNameWithoutExtension.substring(0, 96 - extension.length() - 1) + "." + extension;
            Timber.d("fileName too long. Renaming to \"" + name + "\"");
            return name;
        }
    }
}
