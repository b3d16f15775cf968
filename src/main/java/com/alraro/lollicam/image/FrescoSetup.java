package com.alraro.lollicam.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

/**
 * Starts Fresco once per process. Every SimpleDraweeView needs it before it is inflated, so the
 * Application calls init.
 *
 * The pipeline runs with native code off: images are decoded with the platform's BitmapFactory
 * and no native library of Fresco is shipped or loaded.
 */
public final class FrescoSetup {

    private FrescoSetup() {
    }

    public static synchronized void init(Context context) {
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ApplicationInfo info = app.getApplicationInfo();
        if (info == null || info.nativeLibraryDir == null) {
            // No native library directory (a plain JVM runtime such as the test one). SoLoader would
            // fail while scanning it; with native code off there is nothing to load, so it gets a
            // source that loads nothing.
            SoLoader.setInTestMode();
        }
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(app)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(app, config);
    }
}
