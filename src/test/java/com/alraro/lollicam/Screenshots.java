/*
 * Renders a laid-out view into an ARGB bitmap, writes it as a PNG under the screenshot.dir
 * directory (target/screenshots by default) and returns the bitmap. The view needs a width and
 * height above zero, which Bitmap.createBitmap requires.
 */
package com.alraro.lollicam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Draws a laid-out view into target/screenshots/NAME (tests run with native graphics). */
public final class Screenshots {

    private Screenshots() {
    }

    public static Bitmap save(View v, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name);
        // Creates the screenshot directory on first use.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return bitmap;
    }
}
