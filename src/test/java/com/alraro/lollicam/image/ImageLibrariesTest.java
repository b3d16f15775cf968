/*
 * Loads a 40×40 red PNG through Fresco and Glide, and draws CircleImageView and
 * CircularProgressView, all in a plain Activity with native graphics so pixels can be read back.
 * setUp writes the PNG to the cache dir and sets a vertical LinearLayout root for each test. The
 * loaders decode on worker threads and deliver on the main looper, so waitFor alternates looper
 * idling with real sleeps until a listener fires. Each test then checks a size, or a pixel from
 * the bitmap that Screenshots.save returns.
 */
package com.alraro.lollicam.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alraro.lollicam.Screenshots;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import de.hdodenhof.circleimageview.CircleImageView;
import image.glide.transform.util.ImageTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The image libraries show a local picture under Robolectric, wired as the app uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLibrariesTest {

    private Activity activity;
    private LinearLayout root;
    private File redPng;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        redPng = new File(activity.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream os = new FileOutputStream(redPng)) {
            // PNG is lossless, so the file stays exactly red and the pixel checks can compare
            // against Color.RED.
            red.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Lets the libraries' worker threads and the main looper run until done (at most 10 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus a 50 ms real sleep; both are needed because
        // the work passes between worker threads and the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more after the loop so a timeout fails with a clear message instead of a
        // later null.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void frescoShowsALocalFileWithNativeCodeOff() throws Exception {
        // Must run before the controller is built, because Fresco.newDraweeControllerBuilder needs
        // Fresco initialized.
        FrescoSetup.init(activity);
        FrescoSetup.init(activity); // a second call is a no-op
        SimpleDraweeView view = new SimpleDraweeView(activity);
        root.addView(view, new LinearLayout.LayoutParams(100, 100));
        AtomicReference<ImageInfo> loaded = new AtomicReference<>();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.fromFile(redPng))
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
                        loaded.set(info);
                    }
                })
                .build());
        waitFor(() -> loaded.get() != null);
        // The final image keeps the file's 40-pixel width.
        assertEquals(40, loaded.get().getWidth());
        // The drawee fades the image in from its first draw on.
        Screenshots.save(view, "fresco.png");
        // Advancing 500 ms lets the fade finish, so the second capture is fully red at the view's
        // centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.RED, Screenshots.save(view, "fresco.png").getPixel(50, 50));
    }

    @Test
    public void glideLoadsThroughThePassThroughTransformation() throws Exception {
        ImageView view = new ImageView(activity);
        root.addView(view, new LinearLayout.LayoutParams(100, 100));
        AtomicReference<GlideDrawable> ready = new AtomicReference<>();
        AtomicReference<Exception> failed = new AtomicReference<>();
        // The chain CameraFragment.showFloating uses.
        Glide.with(activity).load(redPng.getAbsolutePath()).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // A null exception is replaced so that a failure still ends waitFor.
                failed.set(e != null ? e : new Exception("failed"));
                // Returning false lets Glide go on to handle the failure as usual.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                ready.set(resource);
                // Returning false lets Glide still set the drawable on the view, which the checks
                // below rely on.
                return false;
            }
        }).bitmapTransform(new ImageTransformation(activity)).into(view);
        waitFor(() -> ready.get() != null || failed.get() != null);
        // Comparing with null prints the exception if loading failed.
        assertEquals(null, failed.get());
        // Passed through: neither cropped nor scaled to the view.
        assertEquals(40, ready.get().getIntrinsicWidth());
        Drawable shown = view.getDrawable();
        assertNotNull(shown);
        // A short idle lets the drawable on the view be drawn before the pixel check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Color.RED, Screenshots.save(view, "glide.png").getPixel(50, 50));
    }

    @Test
    public void circleImageViewAndSpinnerDraw() throws Exception {
        CircleImageView circle = new CircleImageView(activity);
        // The first bitmap is all transparent pixels; the red one set next must be the one drawn.
        circle.setImageBitmap(Bitmap.createBitmap(new int[100 * 100], 100, 100, Bitmap.Config.ARGB_8888));
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        circle.setImageBitmap(red);
        circle.setBorderColor(Color.WHITE);
        root.addView(circle, new LinearLayout.LayoutParams(100, 100));
        CircularProgressView spinner = new CircularProgressView(activity);
        FrameLayout box = new FrameLayout(activity);
        // The dark background keeps the spinner visible in the screenshot.
        box.setBackgroundColor(Color.DKGRAY);
        box.addView(spinner, new FrameLayout.LayoutParams(60, 60));
        root.addView(box, new LinearLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Bitmap drawn = Screenshots.save(circle, "circle_image_view.png");
        // The centre lies inside the circle and is red; the corner at (1,1) lies outside it and
        // stays fully transparent.
        assertEquals(Color.RED, drawn.getPixel(50, 50));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));

        // Stops and restarts the animation before the box is captured.
        spinner.stopAnimation();
        spinner.startAnimation();
        Screenshots.save(box, "circular_progress_view.png");
    }
}
