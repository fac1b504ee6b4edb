/*
 * Copies the bundled PDF to the cache directory, opens it with PdfRenderer and adds one ImageView
 * per page to a vertical layout in a ScrollView, all inside onCreate. The content view is set
 * before rendering, so an I/O failure is only logged and leaves an empty grey screen.
 */
package com.brisato.visionsimulator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the terms-of-use document that ships with the app (res/raw/terms.pdf), each page rendered
 * by PdfRenderer into an image at the screen's width. Back returns to the lock screen.
 */
public class PdfActivity extends Activity {

    private static final String TAG = "PdfActivity";

    public static Intent newIntent(Context context) {
        return new Intent(context, PdfActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.GRAY);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
        try {
            renderPages(pages);
        } catch (IOException e) {
            Log.e(TAG, "Unable to show the terms document", e);
        }
    }

    private void renderPages(LinearLayout pages) throws IOException {
        // PdfRenderer needs a seekable file descriptor, so the document is copied out of the APK.
        File file = new File(getCacheDir(), "terms.pdf");
        try (InputStream in = getResources().openRawResource(R.raw.terms);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the cached copy is
            // overwritten on each visit.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next is opened.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Integer scaling keeps the page's proportions at the screen width,
                    // truncating: a 612 by 792 page at 1080 px gives 1080 * 792 / 612 = 1397 px.
                    int height = width * page.getHeight() / page.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new bitmap is transparent, so a page without its own background would
                    // otherwise show the grey layout through.
                    bitmap.eraseColor(Color.WHITE);
                    // With null clip and transform, the whole page is scaled to fill the bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setImageBitmap(bitmap);
                    imageView.setAdjustViewBounds(true);
                    pages.addView(imageView);
                }
            }
        }
    }
}
