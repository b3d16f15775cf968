/*
 * Base activity that logs each lifecycle step under the subclass's tag and keeps the screen on
 * while the activity is shown. Subclasses supply getLogTag. isActivityAlive lets them check that
 * the activity is neither finishing nor destroyed before they touch its UI.
 */
package com.alraro.lollicam.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.alraro.lollicam.debug.SLLog;

public abstract class SLActivity extends FragmentActivity {

    abstract public String getLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLogTag runs before super.onCreate, so a subclass's tag cannot depend on state that is
        // set up during creation.
        SLLog.d("SLActivity", getLogTag() + ":onCreate");
        super.onCreate(savedInstanceState);
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        SLLog.d("SLActivity", getLogTag() + ":onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SLLog.d("SLActivity", getLogTag() + ":onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SLLog.d("SLActivity", getLogTag() + ":onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        SLLog.d("SLActivity", getLogTag() + ":onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        SLLog.d("SLActivity", getLogTag() + ":onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        SLLog.d("SLActivity", getLogTag() + ":onBackPressed");
        super.onBackPressed();
    }

    protected boolean isActivityAlive() {
        boolean result = true;
        // isDestroyed exists only from API 17 (Jelly Bean MR1), so older devices rely on the
        // finishing check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = !isFinishing() && !isDestroyed();
        } else {
            result = !isFinishing();
        }
        return result;
    }
}
